/*
 * Shows three informational dialogs through UiHelper: a web page loaded from a resource URL, a
 * fixed info text from resources, and the contents of an asset file read line by line.
 */
package app.ui;


import de.garverex.android.map.R;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import app.ui2.UiHelper;
public class PrivacyPolicyLoader {

    /**
     * Reads with the platform default charset and adds a newline after every line, the last one
     * included; on a read error it returns the text read so far.
     */
    private static String readStream(InputStream is) {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String read;
        try {
            while ((read = br.readLine()) != null) {
                sb.append(read);
                sb.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    public static void showPrivacyPolicy(Context ctx) {
        WebView v = new WebView(ctx);
        // Returning true blocks all navigation, so links clicked in the page do nothing and the
        // view stays on the loaded page.
        v.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });
        v.loadUrl(ctx.getString(R.string.privacy_policy_url));
        v.findAllAsync("4. Datenschutzerkl\u00e4rung mobile Anwendungen der Firma Musterwerk KG");
        // Together these make the page start zoomed out to its full width inside the dialog.
        v.getSettings().setLoadWithOverviewMode(true);
        v.getSettings().setUseWideViewPort(true);
        UiHelper.showDialogView(ctx, -1, v);
    }

    public static void showInfoDialog(Context ctx) {
        UiHelper.showDialogRes(ctx, R.string.info_title, R.string.info_message);
    }

    public static void showAssetDialog(Context ctx) {
        String info = "";
        try {
            // If the asset cannot be opened or read, info stays empty or partial and the dialog is
            // still shown.
            InputStream is = ctx.getAssets().open(ctx.getString(R.string.asset_file_name));
            info = readStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        UiHelper.showDialogText(ctx, R.string.asset_dialog_title, info);
    }

}
