/*
 * Stand-in, for the tests, for the system WebView's part of
 * WebChromeClient.FileChooserParams.parseResult: Robolectric has no WebView provider and throws
 * there. A RESULT_OK result with data gives the chosen URI, or the URIs of its clip; anything
 * else gives null.
 */
package fan.pol.mobile;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {

    @Implementation
    public static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) return null;
        ClipData clip = data.getClipData();
        if (clip != null) {
            Uri[] uris = new Uri[clip.getItemCount()];
            for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
            return uris;
        }
        return data.getData() == null ? null : new Uri[]{data.getData()};
    }
}
