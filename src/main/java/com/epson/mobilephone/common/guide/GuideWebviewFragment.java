/*
 * Shows one HTML guide page in a WebView sized as a square derived from the screen's shorter side,
 * inside a frame 32 dp larger, with a close image that reports to the host activity. newInstance
 * stores the path in the arguments, onCreate reads it back, and onCreateView loads it and sets
 * both sizes. The host must implement MyClickListener or onAttach throws. The WebView is paused
 * and resumed with the fragment and destroyed in onDestroy.
 */
package com.epson.mobilephone.common.guide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.epson.guidelib.R;

/**
 * ガイド画面を表示するためのFragment
 * Use the {@link GuideWebviewFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class GuideWebviewFragment extends Fragment {
    /**
     * Implemented by the host activity: onAttach casts the context to this type, and the close
     * image's click calls onClickClose.
     */
    public  interface MyClickListener{
        void onClickClose();
    }

    /**
     * Bundle key under which newInstance stores the HTML path and onCreate reads it.
     */
    private static final String ARG_PARAM1 = "html_file_path";

    private String mHtmlPath;
    private WebView mWebView;
    private FrameLayout mWebViewFrame;
    /**
     * Set in onAttach and cleared in onDetach, so the click handler checks it for null.
     */
    MyClickListener mClickListerner;
    // widthとheightの値が異なる場合もあるので低い方に合わせる
    private static final int WEBVIEW_300DP_SIZE = 300;
    /**
     * Upper bound in dp for the WebView side; it applies only once the computed size reaches this
     * value plus LAYOUT_MEARGIN.
     */
    private static final int WEBVIEW_500DP_SIZE = 500;
    /**
     * Extra dp added to the frame's side around the WebView, and part of the cap threshold in
     * getWebViewDP.
     */
    private static final int LAYOUT_MEARGIN = 32;

    public GuideWebviewFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @return A new instance of fragment GuideWebviewFragment.
     */
    public static GuideWebviewFragment newInstance(String htmlFilePath) {
        // Keeping the path in the arguments bundle lets the framework restore it when it recreates
        // the fragment through the empty constructor.
        GuideWebviewFragment fragment = new GuideWebviewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, htmlFilePath);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Multiplies dp by the display density, e.g. 300 dp at density 2.0 gives 600.0 px.
     */
    public  float dptopx(int dp, Context context){
        return android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
    public Point getDisplaySize(Activity activity){
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        return point;
    }
    /**
     * Converts the display size to dp, takes 70% of the shorter side, and caps it. Example:
     * 1080x1920 px at density 3 is 360x640 dp, so 360*0.7 gives 252. A side of 800 dp gives 560,
     * which reaches 532 and becomes 500. Results from 500 to 531 are returned unchanged.
     */
    public  int getWebViewDP(){
        float width = pxtodp(getDisplaySize(getActivity()).x, getContext());
        float height = pxtodp(getDisplaySize(getActivity()).y, getContext());
        // widthかheightが0になることはまず無いはずだが、もしそうなったらとりあえず300がセットされるようにしておく
        if(height == 0 || width == 0){
            return WEBVIEW_300DP_SIZE;
        }
        if(height < width) {
            // The cast truncates, e.g. 0.7*401 = 280.7 becomes 280.
            int sizeDP = (int) (height * 0.7);
            if(sizeDP >= WEBVIEW_500DP_SIZE + LAYOUT_MEARGIN){
                sizeDP = WEBVIEW_500DP_SIZE;
            }
            return sizeDP;
        }else {
            int sizeDP =  (int) (width * 0.7);
            if(sizeDP >= WEBVIEW_500DP_SIZE + LAYOUT_MEARGIN){
                sizeDP = WEBVIEW_500DP_SIZE;
            }
            return sizeDP;

        }
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mClickListerner = (MyClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + "must implement OnArticleSelectedListener.");
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null only when the fragment was built without newInstance; mHtmlPath then
        // stays null.
        if (getArguments() != null) {
            mHtmlPath = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_guide_webview, container, false);

        mWebView = (WebView) view.findViewById(R.id.guideWebview);
        mWebViewFrame = (FrameLayout) view.findViewById(R.id.guideWebViewFrame);
        // LayoutParamsを取得して
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mWebView.getLayoutParams();
        ViewGroup.MarginLayoutParams paramsFrame = (ViewGroup.MarginLayoutParams) mWebViewFrame.getLayoutParams();
        // セット
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        // With overview mode and a wide viewport, a scale of 1 lets the page open zoomed out to
        // fit the view's width.
        mWebView.setInitialScale(1);
        mWebView.loadUrl(mHtmlPath);
        // Example: 252 dp at density 3 gives a 756 px WebView; the frame becomes 284 dp, or 852
        // px.
        int dpSize = getWebViewDP();
        params.height=(int)dptopx(dpSize,getContext());
        params.width=(int)dptopx(dpSize,getContext());
        dpSize += LAYOUT_MEARGIN;
        paramsFrame.height=(int)dptopx(dpSize,getContext());
        paramsFrame.width=(int)dptopx(dpSize,getContext());
        // 設定した値をLayoutに適用
        mWebView.setLayoutParams(params);
        mWebViewFrame.setLayoutParams(paramsFrame);
        // The close image only forwards the click; the host activity decides what closing means.
        View childLayout = view.findViewById(R.id.closeImage);
        childLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(null != mClickListerner){
                    mClickListerner.onClickClose();
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        // Destroying the WebView frees its resources; the field is then nulled so the destroyed
        // instance is not used again.
        if(mWebView!=null){
            mWebView.destroy();
        }
        mWebView = null;
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mClickListerner = null;
    }
    @Override
    public void onPause() {
        super.onPause();
        mWebView.onPause();
    }

    @Override
    public void onResume() {
        mWebView.onResume();
        super.onResume();
    }
    /**
     * Divides pixels by density, e.g. 1080 px at density 3.0 gives 360.0 dp.
     */
    public  float pxtodp(int px, Context context){
        float display = context.getResources().getDisplayMetrics().density;
        return px / display;
    }
}
