/*
 * A fragment that shows a URL from its arguments in a WebView, with a progress bar and the page
 * title in a header. Its back and close buttons do not navigate by themselves. They send a local
 * broadcast with the RightDialogFragment action: ACTION_BACK carrying pre_fragment as the path, or
 * ACTION_CLOSE. initViews must run before initListeners and initDatas, since both use the views it
 * finds.
 */
package com.app.devlib.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.R;
import com.app.devlib.base.BaseCompatFragment;
import com.app.devlib.base.RightDialogFragment;

public class WebContentActivity extends BaseCompatFragment {
    private View back_btn;
    private TextView title_tv;
    private WebView webview;
    private ProgressBar progressabr;

    /**
     * Path of the fragment to return to; when it is empty the back button keeps the visibility set
     * by the layout.
     */
    private String pre_fragment;

    @Override
    public int getContentView() {
        return R.layout.webview_layout;
    }

    @Override
    public void initViews() {
        back_btn = getView(R.id.back_btn);
        title_tv = getView(R.id.title_tv);
        webview = getView(R.id.webview);
        progressabr = getView(R.id.progressabr);
    }

    @Override
    public void initListeners() {
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(RightDialogFragment.RIGHTDIALOGFRAGMENT_ACTION).putExtra("action", RightDialogFragment.ACTION_BACK)
                        .putExtra(RightDialogFragment.FRAGMENT_PATH, pre_fragment));
            }
        });

        findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(RightDialogFragment.RIGHTDIALOGFRAGMENT_ACTION).putExtra("action", RightDialogFragment.ACTION_CLOSE));
            }
        });

        WebSettings settings = webview.getSettings();
        // JavaScript and DOM storage are turned on so that script-driven pages can run in the
        // view.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webview.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returns the default decision, so links keep loading inside this WebView.
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressabr.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressabr.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }
        });

        webview.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress runs from 0 to 100 and drives the bar that is shown in onPageStarted
                // and hidden in onPageFinished.
                progressabr.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                title_tv.setText(title);
            }
        });
    }

    @Override
    public void initDatas() {
        // The arguments must contain url; pre_fragment is optional.
        String url = getArguments().getString("url");
        pre_fragment = getArguments().getString("pre_fragment");

        if (!TextUtils.isEmpty(pre_fragment)){
            back_btn.setVisibility(View.VISIBLE);
        }

        webview.loadUrl(url);
    }
}
