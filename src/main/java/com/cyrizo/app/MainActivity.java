/*
 * Hosts the site in one WebView. onCreate styles the window, adds a hidden fullscreen container,
 * configures the WebView and loads the start URL, an own-host deep link or the saved state. Each
 * finished page gets INJECT_JS and a voice script that plays voice messages through AndroidBridge.
 * AI archive routes are captured when they finish and shown when they fail. Web file picks and
 * capture permission requests wait in fields while Android asks for permissions, and are answered
 * in its result callbacks. Native dialogs replace JS alerts, and back steps through archive
 * settings, fullscreen video and page history.
 */
package com.cyrizo.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class MainActivity extends Activity {

    /**
     * Loaded when there is neither an own-host deep link nor saved state.
     */
    private static final String START_URL = "https://site.example/";

    /**
     * Lets onActivityResult recognise the chooser's result.
     */
    private static final int FILE_CHOOSER_REQUEST = 1001;

    /**
     * Used for the up-front media permission request, whose result reopens a waiting chooser. Web
     * capture requests use 1003, so the two flows stay apart.
     */
    private static final int PERMISSION_REQUEST = 1002;

    // Adds the donate header button, keeps video aspect ratios/posters and hides small "0" badges.
    private static final String INJECT_JS = "(function(){var D=document,W=window;if(D.p72)return;D.p72=1;function I(){if(D.getElementById('app-donate-header-btn'))return true;var N=D.querySelectorAll('h1,h2,h3,div,span,header,nav,p'),T=null,i,t;for(i=0;i<N.length;i++){t=(N[i].innerText||N[i].textContent||'').trim();if(t==='Settings'){T=N[i];break}}if(!T)return false;var H=T.parentElement||T,p=H.parentElement;if(p&&(p.innerText||'').trim().indexOf('Settings')>=0&&p.offsetHeight>0&&p.offsetHeight<140)H=p;if(W.getComputedStyle(H).position==='static')H.style.position='relative';var b=D.createElement('div');b.id='app-donate-header-btn';b.setAttribute('role','button');b.innerHTML='&#10084;&#65039;';b.title='Donate';b.style.cssText='position:absolute;right:14px;top:50%;transform:translateY(-50%);width:34px;height:34px;border-radius:50%;background:rgba(255,255,255,0.28);display:flex;align-items:center;justify-content:center;font-size:17px;cursor:pointer;z-index:99999;line-height:1;box-shadow:0 1px 3px rgba(0,0,0,0.18)';b.addEventListener('click',function(e){e.preventDefault();e.stopPropagation();if(W.AndroidBridge)AndroidBridge.openDonate()},true);H.appendChild(b);return true}if(location.host[0]!='c'&&!I()){var O=new MutationObserver(function(){if(I())O.disconnect()});D.body&&O.observe(D.body,{childList:1,subtree:1});[400,1200,2500,4500].forEach(function(m){setTimeout(I,m)})}var L=localStorage;function sv(k,a,p){try{a&&L.setItem('a'+k,a);p&&L.setItem('p'+k,p)}catch(e){}}function pr(u,F){var h=D.createElement('video'),n=0,a,H='videoHeight';h.muted=1;h.preload='auto';h.onloadedmetadata=function(){if(!h.videoWidth)return;a=h.videoWidth+'/'+h[H];F(a);h.currentTime=.1};h.onseeked=function(){try{var c=D.createElement('canvas'),x=c.getContext('2d'),s,i,b=0;c.width=320;c.height=320*h[H]/h.videoWidth|0;x.drawImage(h,0,0,320,c.height);s=x.getImageData(156,c.height/2-4|0,8,8).data;for(i=0;i<256;i+=4)b+=s[i]+s[i+1]+s[i+2];if(b<200){if(n++<3)h.currentTime+=.4;return}F(a,c.toDataURL('image/jpeg',.6));h.src=''}catch(e){}};h.src=u}function fx(v){var u=v.currentSrc||v.src||(v.querySelector('source')||{}).src||'',k=u.split('?')[0],s=v.style,a,p,g=W.__pv;if(!k||v.__k===k)return;v.__k=k;try{a=L.getItem('a'+k);p=L.getItem('p'+k);if(!a&&g&&g.a&&g.n++<2&&Date.now()-g.t<12e4){a=g.a;p=g.p;sv(k,a,p)}v.preload='metadata';s.background='#000';s.height='auto';function R(r){if(r){s.aspectRatio=r;sv(k,r)}s.opacity=1}function M(){v.videoWidth&&R(v.videoWidth+'/'+v.videoHeight)}a?R(a):s.opacity=0;if(p)v.poster=p;v.onloadedmetadata=M;M();setTimeout(R,3e3);if(a&&p)return;pr(u,function(r,q){r&&!v.videoWidth&&R(r);q&&(v.poster=q,sv(k,0,q))})}catch(e){s.opacity=1}}function S(){var A=D.querySelectorAll('video'),i;for(i=0;i<A.length;i++)fx(A[i])}S();new MutationObserver(S).observe(D,{childList:1,subtree:1,attributes:1,attributeFilter:['src']});D.addEventListener('change',function(e){var t=e.target,f=t.files&&t.files[0],o;if(!f||t.type!='file'||f.type.indexOf('video'))return;o=W.__pv={t:Date.now(),n:0};pr(URL.createObjectURL(f),function(r,q){o.a=r||o.a;o.p=q||o.p})},true);var Z=D.createElement('style');Z.innerHTML='[zb]{display:none!important}';D.head.appendChild(Z);function tx(e){return(e.textContent||'').trim()}function C(n){var e=n.parentElement,q,c,w;if(!e||tx(e)!='0')return;while((q=e.parentElement)&&q.childElementCount==1&&tx(q)=='0'&&q.offsetWidth<=48)e=q;w=e.offsetWidth;if(!w||w>48||e.offsetHeight>48)return;c=W.getComputedStyle(e);if(c.position=='absolute'||c.borderRadius!='0px')e.setAttribute('zb',1)}function wk(r){var t,n;if(r.nodeType==3)return C(r);if(r.nodeType==1)for(t=D.createTreeWalker(r,4,null);n=t.nextNode();)C(n)}function U(){D.querySelectorAll('[zb]').forEach(function(e){tx(e)!='0'&&e.removeAttribute('zb')})}function F(){wk(D.body);U()}new MutationObserver(function(M){M.forEach(function(m){var t=m.target;if(m.type=='childList')m.addedNodes.forEach(wk);else if(t.nodeType==3||tx(t).length<=60)wk(t)});U()}).observe(D,{childList:1,subtree:1,characterData:1,attributes:1,attributeFilter:['class','style']});F()})();     ";
    private WebView webView;
    /**
     * The page's pending file-chooser callback. It is answered with null or URIs and then cleared;
     * a new chooser request answers a still-open one with null first.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Kept so the chooser can open after a permission dialog; cleared in onActivityResult.
     */
    private WebChromeClient.FileChooserParams pendingParams;
    /**
     * At most one web capture request waiting on an Android permission dialog; a newer request
     * denies the older one.
     */
    private PermissionRequest pendingWebPermission;
    /**
     * Non-null only while an HTML5 element is shown fullscreen, together with customViewCallback.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private RelativeLayout splash;
    /**
     * Covers the layout while a video is fullscreen; hidden otherwise.
     */
    private FrameLayout fullScreenContainer;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

// Draw system bar backgrounds and use hardware acceleration.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

// Ask for media permissions up front.
        requestMediaPermissions();

// Keep the top status bar and system navigation visible.
        window.setStatusBarColor(Color.parseColor("#F8F9FA"));
        window.setNavigationBarColor(Color.parseColor("#F8F9FA"));
        // Light-bar flags make the system icons dark so they show against the light bar colour.
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                        View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        );

        // Must come before the findViewById lookups below.
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webview);
        splash = findViewById(R.id.splash);

// Native fullscreen container used by HTML5 fullscreen video
        fullScreenContainer = new FrameLayout(this);
        // Added to the content view after the layout, so it sits on top of it when made visible.
        fullScreenContainer.setVisibility(View.GONE);
        ((ViewGroup) findViewById(android.R.id.content)).addView(
                fullScreenContainer,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );

        // Runs before any load, so the bridge and clients are in place for the first page.
        setupWebView();

// Deep link to the site's own host
        String targetUrl = START_URL;
        Intent intent = getIntent();

        // Only ACTION_VIEW intents whose host is exactly the own host or its www form replace the
        // start URL; any other host falls back to START_URL.
        if (intent != null &&
                Intent.ACTION_VIEW.equals(intent.getAction())) {

            Uri uri = intent.getData();

            if (uri != null) {
                String host = uri.getHost();

                if (host != null &&
                        (host.equals("site.example") ||
                                host.equals("www.site.example"))) {

                    targetUrl = uri.toString();
                }
            }
        }

        // A restored session ignores the deep link and hides the splash at once instead of waiting
        // for onPageFinished.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
            hideSplash();
        } else {
            webView.loadUrl(targetUrl);
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void setupWebView() {

// Hardware layer rendering
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        WebSettings s = webView.getSettings();

// Core web features
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);

// Zoom is supported, but without the built-in zoom controls.
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);

// Default cache behaviour.
        s.setCacheMode(WebSettings.LOAD_DEFAULT);

        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);

// HTML5 audio/video
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

// OAuth/popups
        s.setSupportMultipleWindows(true);
        s.setUserAgentString(
                AuthPopup.chromeUa(s.getUserAgentString())
        );

        // Together with multiple-window support, this lets window.open reach onCreateWindow below.
        s.setJavaScriptCanOpenWindowsAutomatically(true);

// Images load normally. No app-side image resizing or compression is performed.
        s.setLoadsImagesAutomatically(true);
        s.setBlockNetworkImage(false);

        if (android.os.Build.VERSION.SDK_INT >= 26) {
            s.setSafeBrowsingEnabled(false);
        }

// Cookies, including third-party ones.
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Third-party cookies are enabled for this WebView only, on top of the process-wide cookie
        // acceptance above.
        cm.setAcceptThirdPartyCookies(webView, true);

        // The name is the window.AndroidBridge global that both injected scripts test for before
        // calling native methods.
        webView.addJavascriptInterface(new AndroidBridge(this), "AndroidBridge");

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(
                    WebView view,
                    WebResourceRequest req) {

                // Both overloads go through handleUrl: false keeps the navigation in the WebView,
                // true means the app has dealt with it.
                return handleUrl(req.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(
                    WebView view,
                    String url) {

                return handleUrl(url);
            }

            private boolean handleUrl(String url) {

                // A null URL is left to the WebView.
                if (url == null) {
                    return false;
                }

// Auth pages stay inside the WebView.
                if (AuthPopup.isAuthUrl(url)) {
                    // Checked before the host test, so auth URLs on any host stay in the WebView.
                    return false;
                }

                // Lowercased only for matching; the original URL is what goes out in the external
                // intent.
                String u = url.toLowerCase();
                String host = Uri.parse(u).getHost();

// Same app domain inside WebView
                if ((u.startsWith("https://") || u.startsWith("http://")) &&
                        ("site.example".equals(host) || "www.site.example".equals(host)) ||
                        u.startsWith("about:") ||
                        u.startsWith("data:") ||
                        u.startsWith("blob:") ||
                        u.startsWith("javascript:") ||
                        u.startsWith("content:") ||
                        u.startsWith("file:")) {

                    // Reached for http or https on the own host or its www form (&& binds before
                    // ||), or for any about:, data:, blob:, javascript:, content: or file: URL,
                    // whatever its host.
                    return false;
                }

// External links open in default apps
                try {
                    // Everything else, such as a mailto: link or another site, goes to whichever
                    // app handles ACTION_VIEW. If none exists the error is swallowed, and
                    // returning true still keeps the WebView on the current page.
                    startActivity(
                            new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(url)
                            )
                    );
                } catch (Exception e) {
// Ignored
                }

                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // hideSplash acts only while the splash is visible. INJECT_JS checks and sets a
                // marker on document, so running it again here or in onResume installs nothing
                // twice in the same document.
                hideSplash();

                // The voice script installs once per window, only on the own host and only when
                // the bridge exposes voicePause. It captures play-button clicks in voice bubbles,
                // fetches the recording and hands it to voiceOpen as base64, rejecting HTML, JSON,
                // empty or over-8388608-byte replies. On -1 it retries with mono 16-bit WAV: 44
                // header bytes plus 2 bytes a sample, so (8388608-44)/2 = 4194282 samples, about
                // 87 s at 48000 Hz. A 250 ms timer ends the session when the button leaves, the
                // chat changes or playback stops.
                view.evaluateJavascript(INJECT_JS, null);

// Replace the site's voice message player with native playback through AndroidBridge.
                view.evaluateJavascript("(function(){var W=window;\n" +
                        "  const bridge=window.AndroidBridge;\n" +
                        "  if (!bridge || typeof bridge.voicePause!=='function' || window.__chatVoice27 || !/(^|\\.)site\\.example$/i.test(location.hostname)) return;\n" +
                        "  const aiHeader = document.querySelector('#mainContainer > header');\n" +
                        "  if (aiHeader && aiHeader.querySelector('#headerToggle') && document.getElementById('chatContainer')) {\n" +
                        "    // The page writes its current (sometimes collapsed) height to the root on keyboard resize.\n" +
                        "    aiHeader.style.setProperty('--header-height', '60px');\n" +
                        "    aiHeader.style.flexShrink = '0';\n" +
                        "  }\n" +
                        "  window.__chatVoice27=true;\n" +
                        "  function attachNotificationSetting(){\n" +
                        "    if(!window.AndroidBridge?.phoneNotificationSettings)return;\n" +
                        "    const donate=document.getElementById('app-donate-header-btn');\n" +
                        "    if(!donate || document.getElementById('app-phone-notifications'))return;\n" +
                        "    const link=document.createElement('button');\n" +
                        "    link.id='app-phone-notifications';link.type='button';link.textContent='Phone notifications';\n" +
                        "    link.style.cssText='display:block;margin:8px 0;padding:8px 12px;cursor:pointer';\n" +
                        "    link.onclick=e=>{e.preventDefault();e.stopPropagation();window.AndroidBridge.phoneNotificationSettings();};\n" +
                        "    donate.parentElement.after(link);\n" +
                        "  }\n" +
                        "  new MutationObserver(attachNotificationSetting).observe(document.documentElement,{childList:true,subtree:true});\n" +
                        "  attachNotificationSetting();\n\n" +
                        "  function diagnostic(message) {\n" +
                        "    if (!document.body) return;\n" +
                        "    const existing=document.getElementById('android-voice-status');\n" +
                        "    existing?.remove();\n" +
                        "    const el=document.createElement('div');\n" +
                        "    el.id='android-voice-status'; el.setAttribute('role','status');\n" +
                        "    el.style.cssText='position:fixed;left:5%;right:5%;bottom:15%;z-index:2147483647;border-radius:8px;background:#222;color:white;padding:12px;text-align:center;font:14px sans-serif';\n" +
                        "    el.textContent=message; document.body.appendChild(el);\n" +
                        "    setTimeout(()=>el.remove(),12000);\n" +
                        "  }\n" +
                        "  async function loadRecording(src) {\n" +
                        "    const url=new URL(src,document.baseURI);\n" +
                        "    const credentials=url.protocol==='https:' && /(^|\\.)site\\.example$/i.test(url.hostname) ? 'include' : 'same-origin';\n" +
                        "    let r;\n" +
                        "    try {r=await fetch(url.href,{credentials});}\n" +
                        "    catch(e) {\n" +
                        "      if(credentials==='include' && url.origin!==location.origin) {\n" +
                        "        try {r=await fetch(url.href,{credentials:'omit'});} catch(_) {}\n" +
                        "      }\n" +
                        "      if(!r) throw Error(url.protocol==='blob:'?'V1: Temporary recording is no longer available.':'V2: Could not download the saved recording.');\n" +
                        "    }\n" +
                        "    if(!r.ok) throw Error('V3: Recording request returned HTTP '+r.status+'.');\n" +
                        "    if(/text\\/html|application\\/json/i.test(r.headers.get('Content-Type')||'')) throw Error('V4: Server returned a page instead of audio.');\n" +
                        "    if(Number(r.headers.get('Content-Length'))>8388608) throw Error('V5: Recording exceeds the native playback limit.');\n" +
                        "    const blob=await r.blob();\n" +
                        "    if(!blob.size) throw Error('V6: The downloaded recording is empty.');\n" +
                        "    if(blob.size>8388608) throw Error('V5: Recording exceeds the native playback limit.');\n" +
                        "    return blob;\n" +
                        "  }\n" +
                        "  async function nativeOpen(blob) {\n" +
                        "    const data=await new Promise((resolve,reject)=>{\n" +
                        "      const reader=new FileReader(); reader.onload=()=>resolve(reader.result); reader.onerror=reject; reader.readAsDataURL(blob);\n" +
                        "    });\n" +
                        "    return data.slice(data.indexOf(',')+1);\n" +
                        "  }\n" +
                        "  // Decode a container rejected by MediaPlayer and retry with mono PCM WAV.\n" +
                        "  async function decodeWav(blob) {\n" +
                        "    const Ctx=window.AudioContext||window.webkitAudioContext;\n" +
                        "    if(!Ctx) throw Error();\n" +
                        "    const ctx=new Ctx();\n" +
                        "    try {\n" +
                        "      const pcm=await ctx.decodeAudioData(await blob.arrayBuffer());\n" +
                        "      if(!pcm.length || pcm.length*2+44>8388608) throw Error();\n" +
                        "      const buf=new ArrayBuffer(44+pcm.length*2), view=new DataView(buf);\n" +
                        "      function tag(at,value){for(let i=0;i<value.length;i++)view.setUint8(at+i,value.charCodeAt(i));}\n" +
                        "      tag(0,'RIFF');view.setUint32(4,buf.byteLength-8,true);tag(8,'WAVE');tag(12,'fmt ');\n" +
                        "      view.setUint32(16,16,true);view.setUint16(20,1,true);view.setUint16(22,1,true);\n" +
                        "      view.setUint32(24,pcm.sampleRate,true);view.setUint32(28,pcm.sampleRate*2,true);\n" +
                        "      view.setUint16(32,2,true);view.setUint16(34,16,true);tag(36,'data');view.setUint32(40,pcm.length*2,true);\n" +
                        "      const channels=Array.from({length:pcm.numberOfChannels},(_,i)=>pcm.getChannelData(i));\n" +
                        "      for(let i=0;i<pcm.length;i++){let v=0;for(const ch of channels)v+=ch[i];v=Math.max(-1,Math.min(1,v/channels.length));view.setInt16(44+i*2,v*(v<0?32768:32767),true);}\n" +
                        "      return new Blob([buf],{type:'audio/wav'});\n" +
                        "    } finally {await ctx.close();}\n" +
                        "  }\n" +
                        "  const style=document.createElement('style');\n" +
                        "  const bubble='.voice-message-bubble:not(.is-call-recording)';\n" +
                        "  style.textContent=bubble+' .voice-waveform{display:none!important}'+bubble+' .voice-bubble-inner{gap:12px}'+bubble+' .play-pause-btn{touch-action:manipulation}';\n" +
                        "  (document.head||document.documentElement).appendChild(style);\n" +
                        "  let session=null;\n" +
                        "  function selected(){return typeof selectedChatId==='undefined'?'':String(selectedChatId);}\n" +
                        "  function valid(s){return session===s && s.button.isConnected && selected()===s.chat;}\n" +
                        "  function paint(s,action){\n" +
                        "    s.button.title=action+' voice message';s.button.setAttribute('aria-label',s.button.title);\n" +
                        "    s.button.classList.toggle('playing',action==='Pause');\n" +
                        "    s.button.innerHTML=action==='Pause'?'<i class=\"fas fa-pause\"></i>':action==='Loading'?'<i class=\"fas fa-spinner fa-spin\"></i>':'<i class=\"fas fa-play\"></i>';\n" +
                        "  }\n" +
                        "  function end(){\n" +
                        "    if(!session)return;\n" +
                        "    const s=session;session=null;clearInterval(s.timer);\n" +
                        "    s.abort.abort();bridge.voiceClose();paint(s,'Play');\n" +
                        "  }\n" +
                        "  async function savedFile(s){\n" +
                        "    if(!/^\\d+$/.test(s.id) || !s.chat || s.chat==='0')throw Error('This recording is still being sent.');\n" +
                        "    const query='ajax_poll=1&chat_id='+encodeURIComponent(s.chat)+'&last_id='+Math.max(0,Number(s.id)-1);\n" +
                        "    const url=typeof apiUrl==='function'?apiUrl(query):'/api?'+query;\n" +
                        "    const response=await fetch(url,{credentials:'same-origin',cache:'no-store',signal:s.abort.signal});\n" +
                        "    if(!response.ok) throw Error('Could not load voice history (HTTP '+response.status+').');\n" +
                        "    const result=await response.json();\n" +
                        "    const msg=(result.messages||[]).find(item=>String(item.id)===s.id && (!s.sender || !item.sender_id || String(item.sender_id)===s.sender));\n" +
                        "    if(!msg || !(msg.voice_url||msg.voice))throw Error('No saved audio file was returned for this message.');\n" +
                        "    const path=msg.voice_url||msg.voice;\n" +
                        "    return new URL(path,location.origin+'/').href;\n" +
                        "  }\n" +
                        "  async function prepare(s,url){\n" +
                        "    const blob=await loadRecording(url);\n" +
                        "    let encoded=await nativeOpen(blob);\n" +
                        "    if(!valid(s))return;\n" +
                        "    if(bridge.voiceOpen(encoded)>=0)return;\n" +
                        "    encoded=await nativeOpen(await decodeWav(blob));\n" +
                        "    if(valid(s) && bridge.voiceOpen(encoded)<0)throw Error('Android could not decode the saved recording.');\n" +
                        "  }\n" +
                        "  async function toggle(btn,b){\n" +
                        "    if(session?.button===btn){\n" +
                        "      const s=session;if(s.phase==='loading')return;\n" +
                        "      if(s.phase==='playing'){bridge.voicePause();s.phase='paused';paint(s,'Play');}\n" +
                        "      else{bridge.voiceStart();s.phase='playing';paint(s,'Pause');}\n" +
                        "      return;\n" +
                        "    }\n" +
                        "    end();\n" +
                        "    const row=b.closest('.message');\n" +
                        "    const s={button:btn,chat:selected(),id:String(row?.dataset.msgId||b.dataset.voiceMsgId),sender:row?.dataset.senderId,abort:new AbortController(),phase:'loading'};\n" +
                        "    session=s;paint(s,'Loading');\n" +
                        "    s.timer=setInterval(()=>{\n" +
                        "      if(!valid(s)){if(session===s)end();return;}\n" +
                        "      if(s.phase==='playing'&&!bridge.voicePlaying())end();\n" +
                        "    },250);\n" +
                        "    try {\n" +
                        "      const tempId=b.dataset.voiceMsgId;\n" +
                        "      const temp=String(tempId).startsWith('voice_') && typeof _voiceMessages!=='undefined' && _voiceMessages[tempId]?.audioUrl;\n" +
                        "      if(temp){\n" +
                        "        try{await prepare(s,temp);}\n" +
                        "        catch(error){if(!valid(s))return;await prepare(s,await savedFile(s));}\n" +
                        "      }else{\n" +
                        "        const url=await savedFile(s);if(!valid(s))return;await prepare(s,url);\n" +
                        "      }\n" +
                        "      if(!valid(s))return;\n" +
                        "      bridge.voiceStart();s.phase='playing';paint(s,'Pause');\n" +
                        "    }catch(error){\n" +
                        "      if(!valid(s))return;\n" +
                        "      end();diagnostic(error.message||'Could not play this recording.');\n" +
                        "    }\n" +
                        "  }\n" +
                        "  window.addEventListener('click',event=>{\n" +
                        "    const btn=event.target.closest?.('.play-pause-btn');\n" +
                        "    const b=btn?.closest(bubble);\n" +
                        "    if(!b)return;\n" +
                        "    event.preventDefault();event.stopImmediatePropagation();toggle(btn,b).catch(()=>{end();diagnostic('Android playback failed.');});\n" +
                        "  },true);\n" +
                        "  window.addEventListener('pagehide',end);\n" +
                        "  document.addEventListener('visibilitychange',()=>{if(document.hidden)end();});\n" +
                        "})();\n", null);

                // An empty mode means the page is not an AI archive route; otherwise the loaded
                // page is captured for that mode.
                String mode = archiveMode(url);
                if (!mode.isEmpty()) {
                    AiOfflineArchive.capture(MainActivity.this, view, mode);
                }
            }

            @Override
            public void onReceivedError(
                    WebView view,
                    int errorCode,
                    String description,
                    String failingUrl) {

                // Errors hide the splash too, so the error page or archive can be seen.
                hideSplash();

                // The failing URL decides whether a stored archive is shown instead.
                String mode = archiveMode(failingUrl);
                if (!mode.isEmpty()) {
                    AiOfflineArchive.show(MainActivity.this, view, mode);
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

// File picker.
            @Override
            public boolean onShowFileChooser(
                    WebView webView,
                    ValueCallback<Uri[]> callback,
                    FileChooserParams params) {

                // An earlier request that was never answered gets null first, so the page is not
                // left waiting.
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }

                filePathCallback = callback;
                pendingParams = params;

                // Returning true commits the app to answering the callback. Without permissions
                // the chooser opens later from pendingParams, in onRequestPermissionsResult.
                if (!hasMediaPermissions()) {
                    requestMediaPermissions();
                    return true;
                }

                launchChooser(params);
                return true;
            }

// WebRTC capture requests: ask for RECORD_AUDIO/CAMERA before granting.
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Handled on the UI thread, and any exception denies the request so it is never
                // left open.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            handleWebPermission(request);
                        } catch (Exception e) {
                            request.deny();
                        }
                    }
                });
            }

// Video fullscreen. Shows native fullscreen overlay and hides the WebView.
            @Override
            public void onShowCustomView(
                    View view,
                    CustomViewCallback callback) {

                // A second fullscreen request while one is showing is refused by telling its
                // callback it is already hidden.
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }

                customView = view;
                customViewCallback = callback;

                fullScreenContainer.setVisibility(View.VISIBLE);
                fullScreenContainer.addView(view);

                // The WebView is hidden while the container shows the fullscreen view, and
                // FLAG_FULLSCREEN hides the status bar.
                webView.setVisibility(View.GONE);

                getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                );
            }

// Back/close button restores normal WebView page.
            @Override
            public void onHideCustomView() {
                // Nothing to do when the back key has already torn the fullscreen view down.
                if (customView == null) {
                    return;
                }

                fullScreenContainer.removeView(customView);
                fullScreenContainer.setVisibility(View.GONE);

                customView = null;

                // Cleared after notifying, so a later back press cannot notify the same callback
                // again.
                if (customViewCallback != null) {
                    customViewCallback.onCustomViewHidden();
                    customViewCallback = null;
                }

                webView.setVisibility(View.VISIBLE);

                getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                );
            }

// Native in-app replacements for the browser's default JS alerts.
            @Override
            public boolean onJsAlert(
                    WebView view,
                    String url,
                    String message,
                    JsResult result) {

                // Returning true makes the app responsible for the result. The dialog cannot be
                // cancelled, so only its OK button, or a failure to show it, resolves the page's
                // alert.
                showModernDialog(
                        "ChatApp",
                        message,
                        true,
                        false,
                        result,
                        null,
                        null
                );
                return true;
            }

            @Override
            public boolean onJsConfirm(
                    WebView view,
                    String url,
                    String message,
                    JsResult result) {

                // OK confirms and Cancel cancels, so the page's confirm() returns true or false.
                showModernDialog(
                        "Confirm",
                        message,
                        false,
                        true,
                        result,
                        null,
                        null
                );
                return true;
            }

            @Override
            public boolean onJsBeforeUnload(
                    WebView view,
                    String url,
                    String message,
                    JsResult result) {

                // Cancel keeps the page open and OK lets it unload.
                showModernDialog(
                        "Leave page?",
                        message,
                        false,
                        true,
                        result,
                        null,
                        null
                );
                return true;
            }

            @Override
            public boolean onJsPrompt(
                    WebView view,
                    String url,
                    String message,
                    String defaultValue,
                    JsPromptResult result) {

                // The prompt resolves to the entered text on OK and to null on Cancel.
                showModernPrompt(
                        "ChatApp",
                        message,
                        defaultValue,
                        result
                );
                return true;
            }

// Dark placeholder poster for HTML5 video.
            @Override
            public Bitmap getDefaultVideoPoster() {

                // A new opaque 320x180 bitmap, 16:9, is made on each call.
                Bitmap bitmap = Bitmap.createBitmap(
                        320,
                        180,
                        Bitmap.Config.ARGB_8888
                );

                bitmap.eraseColor(0xFF2A2A2A);

                return bitmap;
            }

// Google/OAuth popups
            @Override
            public boolean onCreateWindow(
                    WebView webView,
                    boolean isDialog,
                    boolean isUserGesture,
                    Message resultMsg) {

                // AuthPopup.open's boolean is returned as is; false tells the WebView no new
                // window was made.
                return AuthPopup.open(
                        MainActivity.this,
                        resultMsg
                );
            }
        });

// Downloads: open in browser/external app.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(
                    String url,
                    String ua,
                    String cd,
                    String mime,
                    long len) {

                // Downloads are not saved by the app; the URL goes to an external viewer, and a
                // toast reports when none can take it.
                try {
                    Intent i = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(url)
                    );

                    startActivity(i);

                } catch (Exception e) {
                    Toast.makeText(
                            MainActivity.this,
                            "Cannot open",
                            Toast.LENGTH_SHORT
                    ).show();
                }
            }
        });
    }

    /**
     * On API 33 and up, READ_MEDIA_IMAGES or RECORD_AUDIO alone is enough; for example, images
     * granted but audio denied still returns true. Below 33 only RECORD_AUDIO is checked.
     */
    private boolean hasMediaPermissions() {
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            boolean images = checkSelfPermission(
                    Manifest.permission.READ_MEDIA_IMAGES
            ) == PackageManager.PERMISSION_GRANTED;

            boolean audio = checkSelfPermission(
                    Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED;

            return images || audio;
        }

        return checkSelfPermission(
                Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Called from onCreate and from the chooser when permissions are missing; the answer comes
     * back in onRequestPermissionsResult under PERMISSION_REQUEST.
     */
    private void requestMediaPermissions() {
        ArrayList<String> permissions = new ArrayList<>();

        if (android.os.Build.VERSION.SDK_INT >= 33) {
            permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
            permissions.add(Manifest.permission.RECORD_AUDIO);
            permissions.add(Manifest.permission.CAMERA);
        } else {
            permissions.add(Manifest.permission.RECORD_AUDIO);
            permissions.add(Manifest.permission.CAMERA);
        }

        if (!permissions.isEmpty()) {
            requestPermissions(
                    permissions.toArray(new String[0]),
                    PERMISSION_REQUEST
            );
        } else {
            launchChooser(pendingParams);
        }
    }

    private void launchChooser(WebChromeClient.FileChooserParams params) {
        Intent intent = null;

        try {
            // A null params or a failing createIntent leads to the generic fallback intent below.
            intent = params.createIntent();
        } catch (Exception e) {
            intent = null;
        }

        if (intent == null) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");

            intent.putExtra(
                    Intent.EXTRA_MIME_TYPES,
                    new String[]{"image/*", "video/*", "audio/*"}
            );

// Multiple file support for website attachments
            try {
                // When params is null this throws and is swallowed, leaving single selection.
                if (params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
                    intent.putExtra(
                            Intent.EXTRA_ALLOW_MULTIPLE,
                            true
                    );
                }
            } catch (Exception ignored) {
            }
        }

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

        try {
            // Wrapped in a chooser so the user picks the app; the result returns under
            // FILE_CHOOSER_REQUEST.
            startActivityForResult(
                    Intent.createChooser(
                            intent,
                            "Select image or video"
                    ),
                    FILE_CHOOSER_REQUEST
            );

        } catch (Exception e) {
            // Without a picker app, the page gets null right away and can ask again.
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }

            Toast.makeText(
                    this,
                    "Cannot open file picker",
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

// Copies picked gallery/document URIs into app cache, so WebView/site receives real
// temporary files.
    private Uri copyToCache(Uri source) {
        // Returns a provider URI for a copy in cache/uploads. Null gives null; a missing stream or
        // any exception returns the source URI unchanged.
        if (source == null) {
            return null;
        }

        Cursor cursor = null;

        try {
            android.content.ContentResolver resolver = getContentResolver();

// Default filename/extension.
            String ext = ".bin";
            String name = "upload_" + System.currentTimeMillis();
            String mime = resolver.getType(source);

// Extension from the MIME type.
            if (mime != null) {
                // Specific image types are tested before the general image/ case. For example,
                // video/quicktime gets .mp4, audio/ogg gets .mp3, image/heic gets .jpg, and
                // unknown types keep .bin.
                if (mime.startsWith("image/jpeg") || mime.equals("image/jpg")) {
                    ext = ".jpg";
                } else if (mime.startsWith("image/png")) {
                    ext = ".png";
                } else if (mime.startsWith("image/webp")) {
                    ext = ".webp";
                } else if (mime.startsWith("image/gif")) {
                    ext = ".gif";
                } else if (mime.startsWith("video/mp4")) {
                    ext = ".mp4";
                } else if (mime.startsWith("video/")) {
                    ext = ".mp4";
                } else if (mime.startsWith("audio/")) {
                    ext = ".mp3";
                } else if (mime.startsWith("image/")) {
                    ext = ".jpg";
                } else {
                    ext = ".bin";
                }
            }

// Try using the picked file real name.
            try {
                cursor = resolver.query(
                        source,
                        new String[]{OpenableColumns.DISPLAY_NAME},
                        null,
                        null,
                        null
                );

                if (cursor != null && cursor.moveToFirst()) {
                    String displayName = cursor.getString(0);

                    // A display name with a dot is kept, sanitised, and carries its own extension,
                    // so the MIME-based one is dropped. For example, "My clip (1).MOV" becomes
                    // upload_<millis>_My_clip__1_.MOV.
                    if (displayName != null && displayName.contains(".")) {
                        name = "upload_" + System.currentTimeMillis() +
                                "_" + displayName.replaceAll("[^a-zA-Z0-9._-]", "_");

                        ext = "";
                    }
                }

            } catch (Exception ignored) {
            } finally {
                // The cursor is closed whether or not the name query worked; a failed query leaves
                // the default name.
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }

            File dir = new File(getCacheDir(), "uploads");
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // The millisecond prefix keeps repeated picks of the same name in separate files
            // unless they share a millisecond.
            File out = new File(dir, name + ext);

            InputStream input = resolver.openInputStream(source);
            // With no stream to read, the original URI is returned without a copy.
            if (input == null) {
                return source;
            }

            FileOutputStream outputStream = new FileOutputStream(out);

// No image resize/compression. Original image/video fully copied.
            byte[] buffer = new byte[8192];
            int read;

            // The bytes are copied 8192 at a time; an error partway through falls to the outer
            // catch, which returns the source URI.
            while ((read = input.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }

            outputStream.flush();
            outputStream.close();
            input.close();

// Save a JPEG thumbnail of the frame near 200 ms next to the copied video.
            if (mime != null && mime.startsWith("video/")) {
                try {
                    MediaMetadataRetriever r = new MediaMetadataRetriever();
                    Bitmap frame;

// Released even when the picked video cannot be read.
                    try {
                        r.setDataSource(out.getAbsolutePath());

                        frame = r.getFrameAtTime(
                                200_000L,
                                MediaMetadataRetriever.OPTION_CLOSEST_SYNC
                        );

                        if (frame == null) {
                            frame = r.getFrameAtTime(0);
                        }
                    } finally {
                        // Released before the bitmap is written.
                        r.release();
                    }

                    if (frame != null) {
                        File thumb = new File(dir, out.getName() + ".thumb.jpg");
                        FileOutputStream thumbOut = new FileOutputStream(thumb);
                        frame.compress(Bitmap.CompressFormat.JPEG, 80, thumbOut);
                        thumbOut.close();
                        frame.recycle();
                    }

                } catch (Exception ignored) {
                }
            }

// Content URI for the cached file shared with the website
            return CacheFileProvider.getUriForFile(out);

        } catch (Exception e) {
            return source;
        }
    }

    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Results for other request codes are not ours to handle.
        if (requestCode != FILE_CHOOSER_REQUEST) {
            return;
        }

        Uri[] results = null;

        // A cancelled pick or a missing intent leaves results null, so the page gets null.
        if (resultCode == RESULT_OK && data != null) {

            ArrayList<Uri> uris = new ArrayList<>();

// Multiple selection
            if (data.getClipData() != null) {
                int count = data.getClipData().getItemCount();

                for (int i = 0; i < count; i++) {
                    Uri source = data.getClipData().getItemAt(i).getUri();

                    try {
                        // Fails harmlessly when the provider offers no persistable grant.
                        getContentResolver().takePersistableUriPermission(
                                source,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION
                        );
                    } catch (Exception ignored) {
                    }

// Copy to cache (unchanged original file)
                    Uri cached = copyToCache(source);

                    // copyToCache returns null only for a null source, so such an item is skipped.
                    if (cached != null) {
                        try {
                            grantUriPermission(
                                    getPackageName(),
                                    cached,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                            );
                        } catch (Exception ignored) {
                        }

                        uris.add(cached);
                    }
                }
// Single selection
            } else if (data.getData() != null) {

                Uri source = data.getData();

                try {
                    getContentResolver().takePersistableUriPermission(
                            source,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                    );
                } catch (Exception ignored) {
                }

                Uri cached = copyToCache(source);

                if (cached != null) {
                    try {
                        grantUriPermission(
                                getPackageName(),
                                cached,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION
                        );
                    } catch (Exception ignored) {
                    }

                    uris.add(cached);
                }
            }

            // No usable items gives null rather than an empty array.
            if (!uris.isEmpty()) {
                results = uris.toArray(new Uri[0]);
            }
        }

        // The callback is answered once and then cleared, and pendingParams is cleared so a later
        // permission result cannot reopen the chooser.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
        }

        pendingParams = null;
    }

// Native replacement for default WebView JavaScript alert/confirm dialogs.
// This keeps behavior simple, but changes the visual style to a modern dialog.
    private void showModernDialog(
            String title,
            String message,
            boolean alertOnly,
            boolean withCancel,
            JsResult jsResult,
            JsPromptResult jsPromptResult,
            EditText input) {

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    this,
                    android.R.style.Theme_DeviceDefault_Light_Dialog_Alert
            );

            builder.setTitle(title);
            builder.setMessage(message);
            // Not cancellable, so back or an outside tap cannot close the dialog without resolving
            // the JsResult.
            builder.setCancelable(false);

            if (alertOnly) {
                builder.setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {

                                if (jsResult != null) {
                                    jsResult.confirm();
                                }
                            }
                        }
                );

            } else if (withCancel) {
                builder.setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {

                                if (jsResult != null) {
                                    jsResult.confirm();
                                }
                            }
                        }
                );

                builder.setNegativeButton(
                        "Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {

                                if (jsResult != null) {
                                    jsResult.cancel();
                                }
                            }
                        }
                );
            }

            AlertDialog dialog = builder.create();
            dialog.show();

        } catch (Exception e) {
            // If the dialog cannot be shown, the result is cancelled so page script does not stay
            // blocked.
            if (jsResult != null) {
                jsResult.cancel();
            }
        }
    }

// Native replacement for default WebView JavaScript prompt() dialogs.
    private void showModernPrompt(
            String title,
            String message,
            String defaultValue,
            JsPromptResult jsPromptResult) {

        try {
            final EditText input = new EditText(this);
            input.setText(defaultValue == null ? "" : defaultValue);
            input.setSingleLine(true);

            // 16 dp in pixels; at density 2.75 that is 44 px on the sides and 22 px on top.
            int pad = (int)(16 * getResources().getDisplayMetrics().density);

            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(
                    pad,
                    pad / 2,
                    pad,
                    0
            );

            layout.addView(input);

            AlertDialog.Builder builder = new AlertDialog.Builder(
                    this,
                    android.R.style.Theme_DeviceDefault_Light_Dialog_Alert
            );

            builder.setTitle(title);
            builder.setMessage(message);
            builder.setView(layout);
            builder.setCancelable(false);

            builder.setPositiveButton(
                    "OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int which) {

                            // The current field text becomes prompt()'s return value.
                            jsPromptResult.confirm(input.getText().toString());
                        }
                    }
            );

            builder.setNegativeButton(
                    "Cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int which) {

                            jsPromptResult.cancel();
                        }
                    }
            );

            AlertDialog dialog = builder.create();
            dialog.show();

        } catch (Exception e) {
            // A failure to build or show the prompt resolves it as cancelled.
            jsPromptResult.cancel();
        }
    }

// The AI chat archive mode of a URL: "ai", "legacy" or "" for any other page.
    static String archiveMode(String url) {
        // "ai" wins when a URL matches both routes. Callers treat an empty result as "not an
        // archive page".
        if (!AiOfflineArchive.routeFor("ai", url).isEmpty()) {
            return "ai";
        }

        return AiOfflineArchive.routeFor("legacy", url).isEmpty() ? "" : "legacy";
    }

    private void hideSplash() {
        // Only the first call while the splash is showing does anything, and nothing happens if
        // the layout has no splash.
        if (splash != null &&
                splash.getVisibility() == View.VISIBLE) {

            splash.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        }
    }

// Back button: first exit fullscreen video, then browser history.
    @Override
    public boolean onKeyDown(
            int keyCode,
            KeyEvent event) {

        // Back is consumed in order by archive settings, fullscreen video, then WebView history;
        // only when none applies does the default action run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (AiOfflineArchive.goBackFromSettings(this)) {
                return true;
            }

            // Same teardown as onHideCustomView, with the callback notified once and then cleared.
            if (customView != null &&
                    fullScreenContainer.getVisibility() == View.VISIBLE) {

                fullScreenContainer.removeAllViews();
                fullScreenContainer.setVisibility(View.GONE);

                if (customViewCallback != null) {
                    customViewCallback.onCustomViewHidden();
                    customViewCallback = null;
                }

                customView = null;

                webView.setVisibility(View.VISIBLE);

                getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                );

                return true;
            }

            if (webView != null &&
                    webView.canGoBack()) {

                webView.goBack();
                return true;
            }
        }

        return super.onKeyDown(
                keyCode,
                event
        );
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (webView != null) {
            // WebView history goes into the same bundle that onCreate restores.
            webView.saveState(outState);
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        if (webView != null) {
            webView.onResume();

            // Rerun on each resume; the document marker in INJECT_JS skips the work if it is
            // already installed in the current document.
            webView.evaluateJavascript(INJECT_JS, null);
        }
    }

    @Override
    protected void onPause() {

        if (webView != null) {
            // The WebView is paused before the activity itself.
            webView.onPause();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {

        if (webView != null) {
            // Loading a blank page before destroy stops the current page's scripts and media.
            webView.loadUrl("about:blank");
            webView.destroy();
        }

        super.onDestroy();
    }

    /**
     * Capture resources are allowed only when their Android permission is granted; all other
     * resources pass through unchecked. For example, audio plus video with only the microphone
     * granted grants just audio; nothing allowed denies the whole request.
     */
    private void grantAllowed(PermissionRequest request) {
        String[] requested = request.getResources();
        ArrayList<String> allowed = new ArrayList<>();

        for (String resource : requested) {
            String androidPermission = null;

            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                androidPermission = Manifest.permission.RECORD_AUDIO;
            } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                androidPermission = Manifest.permission.CAMERA;
            }

            if (androidPermission == null ||
                    checkSelfPermission(androidPermission) == PackageManager.PERMISSION_GRANTED) {

                allowed.add(resource);
            }
        }

        if (allowed.isEmpty()) {
            request.deny();
            Toast.makeText(
                    this,
                    "Microphone permission is off. Enable it in Settings > Apps > ChatApp > Permissions.",
                    Toast.LENGTH_LONG
                            ).show();
        } else {
            request.grant(allowed.toArray(new String[0]));
        }
    }

    /**
     * Collects the Android permissions still needed for the capture resources requested. When none
     * are missing, the request is granted at once; otherwise it waits for the permission dialog.
     */
    public void handleWebPermission(PermissionRequest request) {
        String[] requested = request.getResources();
        ArrayList<String> missing = new ArrayList<>();

        for (String resource : requested) {
            String permission = null;

            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                permission = Manifest.permission.RECORD_AUDIO;
            } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                permission = Manifest.permission.CAMERA;
            }

            // Non-capture resources need no Android permission.
            if (permission == null) {
                continue;
            }

            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }

        if (missing.isEmpty()) {
            grantAllowed(request);
            return;
        }

        // An older waiting request is denied, so each request gets exactly one answer.
        if (pendingWebPermission != null) {
            pendingWebPermission.deny();
        }

        pendingWebPermission = request;
        // Matched as 1003 in onRequestPermissionsResult.
        requestPermissions(missing.toArray(new String[0]), 1003);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request is cleared before granting, and grantAllowed checks each permission again,
        // so only what the user granted is passed on.
        if (requestCode == 1003 && pendingWebPermission != null) {
            PermissionRequest request = pendingWebPermission;
            pendingWebPermission = null;

            try {
                grantAllowed(request);
            } catch (Exception ignored) {
            }
        }

        // The waiting chooser opens whatever the user answered.
        if (requestCode == PERMISSION_REQUEST &&
                filePathCallback != null &&
                pendingParams != null) {

            launchChooser(
                    pendingParams
            );
        }
    }
}
