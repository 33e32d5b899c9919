/*
 * Shows one news item's detail page in a WebView with JavaScript enabled. The News must be set
 * through setNews before the view is created, because setWebView builds the page address from its
 * id. loadUrl starts loading and shows a progress dialog, which the WebViewClient dismisses when
 * the page finishes.
 */
package com.solnemex.android.beauty.user_center;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.DriverApp;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.AsyncImageLoader;
import com.solnemex.android.beauty.beauty_utils.CircularImage;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.entity.News;

public class NewsDetail extends Fragment  implements View.OnClickListener{
  private DriverApp myApp;
  private ActivityMain activity;
  private News news;
  private  WebView webView;

  public News getNews() {
    return news;
  }

  public void setNews(News news) {
    this.news = news;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    fragmentContainer = inflater.inflate(R.layout.news_detail,container,false);
    webView  = (WebView) fragmentContainer.findViewById(R.id.webView);
    setWebView();
    return fragmentContainer;
  }
  private void setWebView() {
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        // Guards against a page finishing while no dialog has been assigned.
        if (dialog != null) {
          dialog.dismiss();
        }
      }
    });

    webView.getSettings().setJavaScriptEnabled(true);

    // The detail address carries the news id and is passed through Utils.serverUrl with the
    // activity before it is loaded.
    String url = Utils.serverUrl(activity, "http://203.0.113.10:8880/app/newsDetail.faces?newsId="+news.getId());
    System.out.println("url:"+ url);
    loadUrl(url);
  }




  /**
   * Does nothing until webView exists; each call shows a new progress dialog, which is stored in
   * dialog so onPageFinished can close it.
   */
  public void loadUrl(String url) {
    if (webView != null) {
      webView.loadUrl(url);
      dialog = ProgressDialog.show(activity, null, "页面加载中，请稍后..");
    }
  }
  @Override
  public void onClick(View v) {

  }
  private CircularImage menuProfileView,titleProfileView;
  private TextView tvMenuNickname;
  private View fragmentContainer;
  private ImageView homeImageView;
  private AsyncImageLoader loader = AsyncImageLoader.getInstance();
  private ProgressDialog dialog = null;
  private String homeAdPicPath = "";

  private Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {

        default:
          break;
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // activity is captured here because setWebView and loadUrl use it during onCreateView, which
    // the fragment lifecycle runs after onCreate.
    activity = (ActivityMain) getActivity();
    myApp = (DriverApp) activity.getApplication();
  }

  @Override
  public void onResume() {
    super.onResume();
    log("onResume()");
  }

  @Override
  public void onPause() {
    super.onPause();
  }


  @Override
  public void onDestroy() {
    super.onDestroy();
  }


  private void log(String msg) {
    Log.e(getClass().getSimpleName(), msg);
  }
}
