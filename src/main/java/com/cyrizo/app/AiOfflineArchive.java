/*
 * Keeps gzip-compressed snapshots of signed-in AI chat pages on disk and replays them in a second,
 * script-restricted WebView laid over the live one. capture runs a bundled script in the live
 * WebView and saves the resulting page JSON and history rows per account on a single disk thread,
 * sometimes after painting avatar pixels into the HTML. show builds the overlay, and showPage
 * renders each route into it. Link clicks inside the overlay come back as /open URLs, which the
 * WebViewClient turns into navigation, theme or back actions. reconnect reloads the live page,
 * checks that it is ready and calls hide once it has painted; release drops the per-activity
 * state.
 */
package com.cyrizo.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.AtomicFile;
import android.util.Base64;
import android.view.Gravity;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Every member is static; per-activity data sits in STATES and the script assets are cached in
 * static fields.
 */
final class AiOfflineArchive {
    /**
     * Minimum gap before the same URL is captured again. It is compared against differences of
     * SystemClock.elapsedRealtime, which are milliseconds, so the gap is 3600 ms.
     */
    private static final long UPDATE_EVERY = 60 * 60L;
    /**
     * Window in milliseconds after reconnect starts a live load. During it, further reconnect
     * calls probe readiness instead of loading again.
     */
    private static final long RETRY_AFTER = 20_000L;
    /**
     * Maximum number of page snapshot files kept per account; store deletes the least recently
     * touched files beyond this.
     */
    private static final int PAGE_LIMIT = 24;
    /**
     * MAX_JSON caps both the compressed file size and the decompressed JSON in read; valid
     * enforces MAX_HTML and MAX_CSS on the html and css strings.
     */
    private static final int MAX_JSON = 2_250_000, MAX_HTML = 1_200_000, MAX_CSS = 650_000;
    private static final String LOCAL = "https://ai-offline.site.example";
    /**
     * SharedPreferences file holding the chosen theme per owner hash, plus a pending:<owner> token
     * while a theme picked offline has not yet reached the live page.
     */
    private static final String THEME_STORE = "p72-ai-offline-theme";
    /**
     * Per-activity State with weak keys, so an activity that was never released can still be
     * collected.
     */
    private static final Map<Activity, State> STATES = new WeakHashMap<>();
    /**
     * A single daemon thread, so writes from store, storeHistory and image export run in
     * submission order and never overlap.
     */
    private static final ExecutorService DISK = Executors.newSingleThreadExecutor(work -> {
        Thread thread = new Thread(work, "72-ai-offline-disk");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Main-thread handler that receives the PixelCopy results in captureAvatars.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Lazily loaded script assets. Null means the asset has not been read yet; an empty string
     * means reading failed, and callers then treat it as no script.
     */
    private static String captureAsset, composerAsset, drawerAsset, recentsAsset;
    /**
     * Settings panel HTML keyed by route, loaded once from assets in replay; it is left as an
     * empty object if the asset fails.
     */
    private static JSONObject settingsPanels;
    /**
     * Probe run in the live WebView. It returns 'guest' for a signed-out page and '' while the
     * page is loading or lacks the header, chat or sidebar. It also returns '' if a /settings page
     * still hides #cgFull, and 'signed' otherwise.
     */
    private static final String LIVE_READY = "(function(){if(document.readyState!=='complete'||!document.body)return '';"
            + "if(document.querySelector('.guest-shell,#guestSide'))return 'guest';"
            + "if(!document.querySelector('#cgHeader')||!document.querySelector('#chatContainer')||!document.querySelector('#sidebarContent'))return '';"
            + "if(typeof cgInitialLoading!=='undefined'&&cgInitialLoading)return '';"
            + "if(location.pathname.startsWith('/settings')&&document.querySelector('#cgFull')?.hidden)return '';"
            + "return 'signed';})()";
    /**
     * Function body that syncLiveTheme runs with the url, account, desired and pending arguments.
     * It returns '' unless the page is the expected signed-in account at that URL. Without a
     * pending choice, a tone in account-scoped localStorage replaces desired. The tone is applied
     * when a choice is pending or the observer isn't yet set up for this account. It then installs
     * a MutationObserver that saves body class changes to localStorage and returns 'dark' or
     * 'light'.
     */
    private static final String LIVE_THEME = "if(location.origin!=='https://chat.site.example'||location.href!==url||document.readyState!=='complete'||!document.body||document.querySelector('.guest-shell,#guestSide')||!document.getElementById('cgHeader')||!document.getElementById('chatContainer')||!document.getElementById('sidebarContent')||typeof salaamHistoryScope72!=='string'||salaamHistoryScope72!==account)return '';"
            + "var before=document.body.classList.contains('dark');var key='p72ArchiveTheme:'+account,scoped='';try{scoped=localStorage.getItem(key)||'';}catch(e){}"
            + "if(!pending&&(scoped==='dark'||scoped==='light'))desired=scoped;"
            + "if(desired&&(pending||window.__p72ArchiveThemeUser!==account)){var dark=desired==='dark';document.body.classList.toggle('dark',dark);var button=document.getElementById('themeBtn');if(button)button.textContent=dark?'☀️':'🌙';var select=document.querySelector('#cgFull #cgThemeSelect');if(select)select.value=desired;before=dark;}"
            + "function saveTheme(){if(location.origin==='https://chat.site.example'&&salaamHistoryScope72===account){try{localStorage.setItem(key,document.body.classList.contains('dark')?'dark':'light');}catch(e){}}}"
            + "if(window.__p72ArchiveThemeUser!==account){if(window.__p72ArchiveThemeObserver)window.__p72ArchiveThemeObserver.disconnect();var lastTone=before;window.__p72ArchiveThemeObserver=new MutationObserver(function(){var tone=document.body.classList.contains('dark');if(tone!==lastTone){lastTone=tone;saveTheme();}});window.__p72ArchiveThemeObserver.observe(document.body,{attributes:true,attributeFilter:['class']});window.__p72ArchiveThemeUser=account;}"
            + "if(pending||!scoped)saveTheme();return before?'dark':'light';";
    /**
     * Offline image viewer. Clicking or pressing Enter on a chat image with data-p72-photo opens a
     * full-screen overlay whose Download, Share and Close buttons call the P72OfflinePhoto bridge.
     * valid() passes only png, jpeg or webp data URLs up to 180000 characters, the same limit
     * exportImage checks. window.p72CloseOfflineImage is exposed so goBackFromSettings can close
     * the overlay.
     */
    private static final String OFFLINE_MEDIA = "(function(){var srcPattern=/^data:image\\/(png|jpeg|webp);base64,[a-z0-9+/=]+$/i, overlay=null;var paths={Close:'M6 6l12 12M18 6L6 18',Download:'M12 3v12m-5-5 5 5 5-5M4 16v4a1 1 0 0 0 1 1h14a1 1 0 0 0 1-1v-4',Share:'M12 16V3m-5 5 5-5 5 5M5 12H4v8h16v-8h-1'};function call(action,value){if(!window.P72OfflinePhoto)return;if(action==='view')window.P72OfflinePhoto.view(value);else window.P72OfflinePhoto.exportImage(value,action==='share');}function close(){if(!overlay)return false;overlay.remove();overlay=null;document.documentElement.classList.remove('p72-editor-open');call('view',false);return true;}window.p72CloseOfflineImage=close;function formatButton(label,action){var b=document.createElement('button');b.type='button';b.title=label;b.setAttribute('aria-label',label);var svg=document.createElementNS('http://www.w3.org/2000/svg','svg');svg.setAttribute('viewBox','0 0 24 24');svg.setAttribute('width','22');svg.setAttribute('height','22');svg.setAttribute('fill','none');svg.setAttribute('stroke','currentColor');svg.setAttribute('stroke-width','2');svg.setAttribute('stroke-linecap','round');svg.setAttribute('stroke-linejoin','round');var path=document.createElementNS(svg.namespaceURI,'path');path.setAttribute('d',paths[label]);svg.appendChild(path);b.appendChild(svg);b.addEventListener('click',action,true);return b;}function valid(img){var data=img&&img.getAttribute('src');return data&&data.length<=180000&&srcPattern.test(data)?data:'';}function open(img){var data=valid(img);if(!data)return;close();overlay=document.createElement('section');overlay.id='p72Editor';overlay.className='p72-native-view';overlay.setAttribute('role','dialog');overlay.setAttribute('aria-modal','true');overlay.setAttribute('aria-label','Saved image');var top=document.createElement('nav');top.className='p72-view-top';top.append(formatButton('Close',close),formatButton('Download',function(){call('download',data);}),formatButton('Share',function(){call('share',data);}));var stage=document.createElement('div');stage.className='p72-stage';var picture=document.createElement('img');picture.src=data;picture.alt=img.alt||'Saved image';picture.style.cssText='display:block;max-width:100%;max-height:100%;width:auto;height:auto;object-fit:contain';stage.appendChild(picture);overlay.append(top,stage);document.body.appendChild(overlay);document.documentElement.classList.add('p72-editor-open');call('view',true);}document.addEventListener('click',function(e){var element=e.target.closest('#p72Editor.p72-native-view,'+'#chatContainer img[data-p72-photo],#chatContainer .p72-photo-tools button');if(!element)return;if(element===overlay){var b=e.target.closest('button');if(!b)return;e.preventDefault();e.stopImmediatePropagation();var label=b.getAttribute('aria-label');if(label==='Close')close();else if(label==='Download'||label==='Share'){var data=valid(overlay.querySelector('img'));if(data)call(label==='Share'?'share':'download',data);}return;}e.preventDefault();e.stopImmediatePropagation();if(element.tagName==='IMG'){open(element);return;}var title=(element.getAttribute('aria-label')||element.title||'').toLowerCase();var data=valid(element.closest('.p72-photo-card')?.querySelector('img'));if(data&&title.includes('share'))call('share',data);else if(data&&title.includes('download'))call('download',data);},true);document.addEventListener('keydown',function(e){if(e.key==='Escape'&&close())e.preventDefault();else if((e.key==='Enter'||e.key===' ')&&e.target.matches('img[data-p72-photo]')){e.preventDefault();open(e.target);}},true);})();";
    /**
     * Handles the copy-code, copy-response, code-expand and message-online actions in the chat.
     * Copying tries the async clipboard API and falls back to execCommand on an off-screen
     * textarea. The result shows in the Offline label for 1800 ms before it reverts.
     */
    private static final String OFFLINE_MESSAGE_ACTIONS = "function messageNotice(text){var n=document.querySelector('.p72-offline-label');if(!n)return;n.textContent=text;clearTimeout(n._p72Timer);n._p72Timer=setTimeout(function(){n.textContent='Offline';},1800);}function localCopy(text){if(!text)return;function fallback(){var t=document.createElement('textarea');t.setAttribute('readonly','');t.style.cssText='position:fixed;left:-9999px;top:0';t.value=text;document.body.append(t);t.select();var ok=false;try{ok=document.execCommand('copy');}catch(e){}t.remove();messageNotice(ok?'Copied':'Copy unavailable');}if(navigator.clipboard&&navigator.clipboard.writeText){try{navigator.clipboard.writeText(text).then(function(){messageNotice('Copied');},fallback);return;}catch(e){}}fallback();}function messageAction(e){var target=e.target;if(!target.closest)return false;var n=target.closest('#chatContainer [data-p72-action]');if(!n)return false;var x=n.getAttribute('data-p72-action');if(!/^(copy-code|copy-response|code-expand|message-online)$/.test(x))return false;e.preventDefault();e.stopImmediatePropagation();if(x==='copy-code'){var block=n.closest('.p72-response-block'),code=block&&block.querySelector('.p72-block-body');if(code)localCopy(code.textContent);}else if(x==='copy-response'){var msg=n.closest('.ai-message'),body=msg&&msg.querySelector('.ai-response');if(body){var clean=body.cloneNode(true);for(var c of clean.querySelectorAll('button,img,.p72-block-head,.message-actions,.image-actions'))c.remove();clean.style.cssText='position:fixed;left:-9999px;top:0;width:'+Math.max(1,body.offsetWidth)+'px';document.body.append(clean);var text=clean.innerText.trim();clean.remove();localCopy(text);}}else if(x==='code-expand'){var codeBlock=n.closest('.p72-code');if(codeBlock){var open=codeBlock.classList.toggle('p72-expanded');n.textContent=open?'Show less':'Show full code';n.setAttribute('aria-expanded',String(open));var contents=codeBlock.querySelector('.p72-block-body');if(contents&&!open)contents.scrollTop=0;}}else messageNotice('Connect to the internet for this action');return true;}";
    /**
     * Main script of the offline page. It closes the drawer and trims the settings theme select to
     * light and dark. On data-p72-temp pages it replaces the chat with a Temporary Chat notice. A
     * capturing click handler cancels every link, button and submit. Routes, theme toggles and
     * back actions become /open?... navigations for the WebViewClient's go(), while history search
     * and drawer toggling are handled in the page.
     */
    private static final String OFFLINE_ACTIONS = "(function(){function menu(on){var s=document.getElementById('sidebar'),o=document.getElementById('backdrop'),m=document.getElementById('mainContainer'),t=document.getElementById('cgSidebar'),h=document.getElementById('headerToggle');if(s)s.classList.toggle('open',on);if(o)o.classList.toggle('show',on);if(m)m.classList.toggle('cg-side-open',on);if(t)t.setAttribute('aria-expanded',on?'true':'false');if(h)h.style.display=on?'none':'';}menu(false);requestAnimationFrame(function(){document.documentElement.classList.remove('p72ArchiveDrawerBoot');});var settingsTheme=document.querySelector('#cgFull #cgThemeSelect');if(settingsTheme){for(var option of Array.from(settingsTheme.options)){var name=option.textContent.trim().toLowerCase();if(name==='light'||name==='dark')option.value=name;else option.remove();}if(settingsTheme.options.length===2){settingsTheme.disabled=false;settingsTheme.removeAttribute('aria-disabled');}else settingsTheme=null;}function paintTheme(dark){document.body.classList.toggle('dark',dark);var button=document.getElementById('themeBtn');if(button)button.textContent=dark?'☀️':'🌙';if(settingsTheme)settingsTheme.value=dark?'dark':'light';}function setTheme(dark){paintTheme(dark);location.href='/open?theme='+(dark?'dark':'light');}paintTheme(document.body.classList.contains('dark'));if(settingsTheme)settingsTheme.addEventListener('change',function(){if(this.value==='light'||this.value==='dark')setTheme(this.value==='dark');});if(document.body.hasAttribute('data-p72-temp')){menu(false);var main=document.getElementById('mainContainer'),box=document.getElementById('chatContainer'),settings=document.getElementById('cgFull');for(var key of ['sidebarContent','cgPinnedContent']){var historyList=document.getElementById(key);if(historyList)historyList.textContent='';}document.documentElement.classList.remove('cg-group-open','cg-group-route','cg-initial-home');if(main){main.classList.remove('cg-started','cg-image-mode');main.classList.add('p72-temp-active');}if(settings)settings.hidden=true;if(box){box.textContent='';var welcome=document.createElement('div');welcome.className='welcome-container p72-temp-welcome';var h=document.createElement('h2');h.textContent='Temporary Chat';var p=document.createElement('p');p.style.cssText='max-width:none;font-size:14px';p.textContent=\"This chat won't appear in your history. Connect to the internet to start a new Temporary Chat.\";welcome.append(h,p);box.append(welcome);}for(var id of ['cgTemp','tempChatBtn']){var b=document.getElementById(id);if(b){b.classList.add('active');b.removeAttribute('data-p72-route');b.setAttribute('data-p72-action','temporary-back');b.setAttribute('aria-label','Exit temporary chat');}}}"
            + OFFLINE_MESSAGE_ACTIONS
            + "document.addEventListener('click',function(e){if(messageAction(e))return;var n=e.target.closest('[data-p72-route],[data-p72-action],a,button,input[type=submit]');if(!n)return;e.preventDefault();e.stopImmediatePropagation();var r=n.getAttribute('data-p72-route'),x=n.getAttribute('data-p72-action');if(n.matches('#themeBtn,#sidebar button[title=\"Change theme\"],#p72Rail button[title=\"Change theme\"]'))setTheme(!document.body.classList.contains('dark'));else if(r&&r.charAt(0)==='/'){menu(false);location.href='/open?path='+encodeURIComponent(r);}else if(x==='history-online')location.href='/open?history=online';else if(x==='settings-back')location.href='/open?back=settings';else if(x==='temporary-back')location.href='/open?back=temporary';else if(x==='sidebar-search'){var input=document.getElementById('cgHistorySearch');if(input){input.hidden=!input.hidden;n.setAttribute('aria-expanded',String(!input.hidden));if(!input.hidden)input.focus();else{input.value='';input.dispatchEvent(new Event('input',{bubbles:true}));}}}else if(x==='sidebar-toggle'){var s=document.getElementById('sidebar');if(!document.body.hasAttribute('data-p72-temp'))menu(!!s&&!s.classList.contains('open'));}else if(x==='sidebar-close')menu(false);},true);var historySearch=document.getElementById('cgHistorySearch'),historyToggle=document.getElementById('cgSearchToggle');if(historySearch&&historyToggle)historyToggle.setAttribute('aria-expanded',String(!historySearch.hidden));document.addEventListener('input',function(e){var n=e.target,q=(n.value||'').toLowerCase().trim(),sel='';if(n.id==='cgHistorySearch')sel='#sidebarContent .history-item,#cgPinnedContent .history-item';else if(n.classList.contains('p72AppSearch'))sel='#cgFull .p72AppRow';if(sel)for(var row of document.querySelectorAll(sel)){var show=row.textContent.toLowerCase().includes(q);if(n.classList.contains('p72AppSearch'))row.style.display=show?'':'none';else row.hidden=!show;}});document.addEventListener('submit',function(e){e.preventDefault();},true);})();";
    /**
     * Rebuilds the sidebar from HISTORY_ROWS, each row being [route, title, pinned]. Pinned rows
     * go into cgPinnedContent, and the row equal to HISTORY_ROUTE is marked selected. Every row
     * button carries the history-online action, which only leads to a toast asking to connect.
     */
    private static final String SIDEBAR_HISTORY = "function sidebarHistory(rows,mode,route){  if(!Array.isArray(rows)||document.body.hasAttribute('data-p72-temp'))return;  var recent=document.getElementById('sidebarContent'),pinned=document.getElementById('cgPinnedContent');  if(!recent||!pinned)return;  recent.textContent='';pinned.textContent='';  var group=mode==='group', noun=group?'group':'chat', ns='http://www.w3.org/2000/svg';  var icons={pin:'<path d=\"m16 3 5 5-4 2-3 5-2 2-5-5 2-2 5-3zM3 21l7-7\"/>',trash:'<path d=\"M4 7h16M9 7V4h6v3M6 7l1 13h10l1-13M10 11v5M14 11v5\"/>',more:'<circle cx=\"5\" cy=\"12\" r=\"1\"/><circle cx=\"12\" cy=\"12\" r=\"1\"/><circle cx=\"19\" cy=\"12\" r=\"1\"/>'};  if(group)icons.trash='<path d=\"M3 6h18M9 6V3h6v3M5 6l1 15h12l1-15M10 10v7M14 10v7\"/>';  function button(icon,name,actions){    var b=document.createElement('button'), svg=document.createElementNS(ns,'svg');    b.type='button';b.title=name;b.setAttribute('aria-label',name);    b.setAttribute('aria-disabled','true');    b.setAttribute('data-p72-action','history-online');    svg.setAttribute('viewBox','0 0 24 24');svg.setAttribute('fill','none');    svg.setAttribute('stroke','currentColor');svg.setAttribute('stroke-width','1.6');    if(!group){svg.setAttribute('stroke-linecap','round');svg.setAttribute('stroke-linejoin','round');}    svg.innerHTML=icons[icon];b.append(svg);actions.append(b);return b;  }  var lists=[document.createDocumentFragment(),document.createDocumentFragment()];  for(var row of rows){    if(!Array.isArray(row)||typeof row[0]!=='string'||typeof row[1]!=='string')continue;    var item=document.createElement('div'),label=document.createElement('span'),actions=document.createElement('span');    item.className='history-item';item.tabIndex=0;item.title=row[1];item.setAttribute('role','link');    item.classList.toggle('cg-selected',row[0]===route);item.setAttribute('data-p72-route',row[0]);    label.className='cg-history-title';label.textContent=row[1];actions.className='cg-history-actions';    item.append(label,actions);    var pin=button('pin',(row[2]?'Unpin ':'Pin ')+noun,actions);    pin.classList.toggle('cg-pinned',!!row[2]);if(!group)pin.setAttribute('aria-pressed',String(!!row[2]));    var trash=button('trash','Delete '+noun,actions);if(!group)trash.classList.add('cg-trash');    button('more','More options',actions);    lists[row[2]?1:0].append(item);  }  recent.append(lists[0]);pinned.append(lists[1]);  if(!recent.children.length&&!pinned.children.length)recent.textContent=group?'No groups yet.':'No chat history yet.';  document.addEventListener('keydown',function(e){    if((e.key==='Enter'||e.key===' ')&&e.target.matches('.history-item[data-p72-route]')){e.preventDefault();e.target.click();}  });}sidebarHistory(HISTORY_ROWS,HISTORY_MODE,HISTORY_ROUTE);";

    private AiOfflineArchive() {}

    /**
     * Legacy mode lives on the main site; every other mode lives on the chat subdomain.
     */
    private static String domain(String mode) {
        return "legacy".equals(mode) ? "https://site.example" : "https://chat.site.example";
    }

    /**
     * Lowercase hex SHA-256 of the UTF-8 text. Each byte yields two nibble digits, so 0xAB becomes
     * "ab" and the result has 64 characters; any failure gives an empty string.
     */
    private static String hash(String value) {
        try {
            byte[] output = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder text = new StringBuilder(64);
            for (byte b : output) {
                text.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
            }
            return text.toString();
        } catch (Exception ignored) { return ""; }
    }

    /**
     * Account key for the signed-in user of this mode, or empty when signed out. It names the
     * on-disk folder and keys the theme preference.
     */
    static String owner(String mode) { return identity(mode, null); }

    /**
     * Reads the login cookies for this mode. With expected null it returns the hash of mode, user
     * id and token. Otherwise it returns the raw user id only when that hash equals expected,
     * which lets callers confirm the same account is still signed in. A signed-out marker, a
     * malformed user id or token, or conflicting duplicate cookies all give an empty string.
     */
    private static String identity(String mode, String expected) {
        try {
            // Legacy cookies are read for the /chat path, others for the root path.
            String cookie = CookieManager.getInstance().getCookie(domain(mode) + ("legacy".equals(mode) ? "/chat" : "/"));
            if (cookie == null) return "";
            Map<String, String> cookies = new HashMap<>();
            for (String part : cookie.split(";")) {
                String item = part.trim(); int equals = item.indexOf('=');
                if (equals <= 0) continue;
                String key = item.substring(0, equals);
                if (!Arrays.asList("72virgin_user_id", "72virgin_remember", "p72_login_v2", "72virgin_signed_out", "72virgin_chat_signed_out").contains(key)) continue;
                String value = Uri.decode(item.substring(equals + 1));
                // The same cookie name appearing twice with different values makes the identity
                // ambiguous, so the user is treated as signed out.
                if (cookies.containsKey(key) && !value.equals(cookies.get(key))) return "";
                cookies.put(key, value);
            }
            if (!cookies.getOrDefault("72virgin_signed_out", "").isEmpty() || !cookies.getOrDefault("72virgin_chat_signed_out", "").isEmpty()) return "";
            String user = cookies.getOrDefault("72virgin_user_id", "");
            String token = cookies.getOrDefault("72virgin_remember", "");
            String paired = cookies.getOrDefault("p72_login_v2", "");
            if (!user.matches("[A-Za-z0-9_-]{1,100}")) return "";
            // If the remember token is missing or malformed, the token is taken from p72_login_v2
            // in the form user:token. For user u1, a value "u1:" followed by hex gives everything
            // after "u1:", which must again be 32 to 160 hex digits.
            if (!token.matches("(?i)[0-9a-f]{32,160}")) {
                if (!paired.startsWith(user + ":")) return "";
                token = paired.substring(user.length() + 1);
                if (!token.matches("(?i)[0-9a-f]{32,160}")) return "";
            }
            // Newline separators keep mode, user and token from running into one another before
            // hashing.
            String account = hash(mode + "\n" + user + "\n" + token);
            return expected == null ? account : (expected.equals(account) ? user : "");
        } catch (Exception ignored) { return ""; }
    }

    /**
     * Whitelist of internal routes. It rejects input over 240 characters, input not starting with
     * a single slash, and input containing a backslash, # or %. It maps /chat and /chat/ to / and
     * returns only the listed forms: /c/abc_1 is kept, while /c/abc/def and /image?id=a%20b become
     * empty.
     */
    private static String cleanRoute(String raw) {
        if (raw == null || raw.length() > 240 || !raw.startsWith("/") || raw.startsWith("//")
                || raw.contains("\\") || raw.contains("#") || raw.contains("%")) return "";
        if ("/chat".equals(raw) || "/chat/".equals(raw)) return "/";
        if (raw.equals("/") || raw.equals("/image") || raw.equals("/groups") || raw.equals("/temporary")
                || raw.equals("/settings") || raw.equals("/profile") || raw.equals("/profile/edit")
                || raw.matches("/(?:c|groups)/[A-Za-z0-9_-]{1,120}") || raw.matches("/image\\?id=[A-Za-z0-9_-]{1,120}")
                || raw.matches("/settings/(?:account|security|usage|billing|general|appearance|voice|personalization|keyboard|data-controls)"))
            return raw;
        return "";
    }

    static String routeFor(String mode, String value) {
        if (value == null) return "";
        try {
            Uri uri = Uri.parse(value);
            // User info, or a port other than the default or 443, rules the URL out.
            if (!"https".equals(uri.getScheme()) || uri.getUserInfo() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443)) return "";
            String host = uri.getHost(), path = uri.getEncodedPath(), query = uri.getEncodedQuery();
            if ("legacy".equals(mode)) {
                if (!("site.example".equalsIgnoreCase(host) || "www.site.example".equalsIgnoreCase(host))
                        || !("/chat".equals(path) || "/chat/".equals(path))) return "";
            } else if (!"chat.site.example".equalsIgnoreCase(host)) return "";
            if (path == null || path.isEmpty()) path = "/";
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            if ("/image".equals(path) && query != null) path += "?" + query;
            return cleanRoute(path);
        } catch (Exception ignored) { return ""; }
    }

    /**
     * Inverse of routeFor. The legacy home page is served at /chat; any other route is appended to
     * the domain.
     */
    private static String liveUrl(String mode, String route) {
        return domain(mode) + ("legacy".equals(mode) && "/".equals(route) ? "/chat" : route);
    }

    /**
     * Per-account folder under the no-backup files directory, so snapshots are excluded from
     * automatic backups.
     */
    private static File folder(Activity activity, String owner) {
        return new File(new File(activity.getNoBackupFilesDir(), "p72-ai-offline-v1"), owner);
    }

    /**
     * Hashing gives every route a fixed-length file name, whatever characters the route has.
     */
    private static File page(Activity activity, String owner, String route) {
        return new File(folder(activity, owner), "page-" + hash(route) + ".gz");
    }

    /**
     * Reads the whole stream but throws as soon as the total would pass limit. An oversized file
     * is rejected rather than cut short, and each caller's catch then treats it as missing.
     */
    private static byte[] readWithLimit(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192]; int count;
        while ((count = input.read(buffer)) != -1) {
            if (output.size() + count > limit) throw new IOException("Snapshot exceeded limit");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    /**
     * Last route stored for this account, rechecked through cleanRoute. It is empty when the file
     * is missing or unreadable, or when it exceeds 256 bytes.
     */
    private static String last(Activity activity, String owner) {
        AtomicFile file = new AtomicFile(new File(folder(activity, owner), "last-route"));
        try (InputStream input = file.openRead()) {
            return cleanRoute(new String(readWithLimit(input, 256), StandardCharsets.UTF_8));
        } catch (Exception ignored) { return ""; }
    }

    /**
     * Loads and unzips a page snapshot; empty and /temporary routes are never read from disk. It
     * returns null unless the file size is within 1..MAX_JSON and the unzipped JSON fits MAX_JSON.
     * The route field must also equal the requested route, and valid() must accept the page.
     */
    private static JSONObject read(Activity activity, String owner, String route) {
        File file = (route.isEmpty() || "/temporary".equals(route)) ? null : page(activity, owner, route);
        if (file == null || file.length() <= 0 || file.length() > MAX_JSON) return null;
        try (InputStream raw = new AtomicFile(file).openRead();
             InputStream input = new GZIPInputStream(raw)) {
            JSONObject page = new JSONObject(new String(readWithLimit(input, MAX_JSON), StandardCharsets.UTF_8));
            return route.equals(page.optString("route")) && valid(page) ? page : null;
        } catch (Exception ignored) { return null; }
    }

    /**
     * Routes drawn from the settings panel HTML rather than replayed straight from a chat
     * snapshot.
     */
    private static boolean settingsRoute(String route) {
        return route.equals("/settings") || route.startsWith("/settings/")
                || route.equals("/profile") || route.equals("/profile/edit");
    }

    /**
     * Builds the page to render for a route, and non-settings routes simply get the stored
     * snapshot. For settings routes, the panel HTML comes from the stored page when it was saved
     * with settingsPanelHtml, else from the bundled asset. Styling (css, classes, inline styles,
     * dark) is borrowed from the stored page, else the given shell, else the home snapshot, else
     * the last route. It returns null when there is no source or the panel doesn't start with the
     * cgFull section.
     */
    private static JSONObject replay(Activity activity, String owner, String route, JSONObject shell) {
        JSONObject stored = read(activity, owner, route);
        if (!settingsRoute(route)) return stored;
        if (settingsPanels == null) {
            try (InputStream input = activity.getAssets().open("ai_offline_settings.json")) {
                settingsPanels = new JSONObject(new String(readWithLimit(input, 180_000), StandardCharsets.UTF_8));
            } catch (Exception ignored) { settingsPanels = new JSONObject(); }
        }
        JSONObject source = stored == null ? (shell != null ? shell : read(activity, owner, "/")) : stored;
        if (source == null) source = read(activity, owner, last(activity, owner));
        String panel = stored != null && stored.optBoolean("settingsPanelHtml")
                ? stored.optString("html") : settingsPanels.optString(route);
        if (source == null || !panel.startsWith("<section id=\"cgFull\"")) return null;
        try {
            JSONObject output = new JSONObject();
            for (String key : new String[]{"css", "rootClass", "bodyClass", "rootStyle", "bodyStyle", "dark"})
                if (source.has(key)) output.put(key, source.get(key));
            output.put("html", panel).put("scrollTop", 0);
            // Only a stored settings page carries a return route. It goes through cleanRoute, and
            // showPage uses it as the back target when the panel opens directly on settings.
            if (stored != null) output.put("returnRoute", cleanRoute(stored.optString("returnRoute")));
            return output;
        } catch (Exception ignored) { return null; }
    }

    /**
     * A page is replayable only in format 2, with html longer than 15 and at most MAX_HTML
     * characters, css at most MAX_CSS characters, and no temporary flag.
     */
    private static boolean valid(JSONObject page) {
        String html = page.optString("html"), css = page.optString("css");
        return page.optInt("format") == 2 && html.length() > 15 && html.length() <= MAX_HTML
                && css.length() <= MAX_CSS && !page.optBoolean("temporary");
    }

    /**
     * Writes the bytes through AtomicFile, so readers see either the old file or the complete new
     * one. On failure the partial write is discarded and the error rethrown.
     */
    static void atomic(File file, byte[] value) throws IOException {
        AtomicFile output = new AtomicFile(file);
        FileOutputStream stream = null;
        try { stream = output.startWrite(); stream.write(value); output.finishWrite(stream); }
        catch (IOException error) { if (stream != null) output.failWrite(stream); throw error; }
    }

    /**
     * History mode declared by the snapshot, limited to chat, image or group; any other value
     * gives an empty string.
     */
    private static String historyMode(JSONObject page) {
        String mode = page.optString("historyMode");
        return "chat".equals(mode) || "image".equals(mode) || "group".equals(mode) ? mode : "";
    }

    /**
     * When the snapshot declares no mode, the route decides: /groups... is group, /image... is
     * image, and anything else is chat.
     */
    private static String historyMode(JSONObject page, String route) {
        String mode = historyMode(page);
        if (!mode.isEmpty()) return mode;
        return route.startsWith("/groups") ? "group" : route.startsWith("/image") ? "image" : "chat";
    }

    private static File historyFile(Activity activity, String owner, String mode) {
        return new File(folder(activity, owner), "history-" + mode + ".json");
    }

    /**
     * Cached history rows for one mode. The result is null for an empty mode, or when the file is
     * missing, larger than MAX_JSON or not a JSON array.
     */
    private static JSONArray readHistory(Activity activity, String owner, String mode) {
        if (mode.isEmpty()) return null;
        try (InputStream input = new AtomicFile(historyFile(activity, owner, mode)).openRead()) {
            return new JSONArray(new String(readWithLimit(input, MAX_JSON), StandardCharsets.UTF_8));
        } catch (Exception ignored) { return null; }
    }

    /**
     * Runs on DISK. It keeps only rows of exactly three entries whose route passes cleanRoute and
     * starts with the mode's prefix and whose title is at most 640 characters. Kept rows are
     * rebuilt as [route, title, pinned]. In chat mode ["/c/ab", "Title", true] is kept, while
     * ["/groups/x", "Team", false] is dropped. The file is rewritten only when the filtered text
     * differs from what is already stored.
     */
    private static void storeHistory(Activity activity, String owner, JSONObject snapshot) {
        String mode = historyMode(snapshot);
        JSONArray source = snapshot.optJSONArray("historyRows");
        if (mode.isEmpty() || source == null) return;
        try {
            File dir = folder(activity, owner); if (!dir.isDirectory() && !dir.mkdirs()) return;
            JSONArray safe = new JSONArray();
            String prefix = "group".equals(mode) ? "/groups/" : "image".equals(mode) ? "/image?id=" : "/c/";
            for (int index = 0; index < source.length(); index++) {
                JSONArray row = source.optJSONArray(index);
                if (row == null || row.length() != 3) continue;
                String route = cleanRoute(row.optString(0)), title = row.optString(1);
                if (!route.startsWith(prefix) || title.length() > 640) continue;
                safe.put(new JSONArray().put(route).put(title).put(row.optBoolean(2)));
            }
            String text = safe.toString(); JSONArray previous = readHistory(activity, owner, mode);
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            if (bytes.length <= MAX_JSON && (previous == null || !text.equals(previous.toString())))
                atomic(historyFile(activity, owner, mode), bytes);
        } catch (Exception ignored) {}
    }

    /**
     * Escapes < so JSON inside an inline script can't close the script tag. It also escapes U+2028
     * and U+2029, which older JavaScript engines reject inside string literals.
     */
    private static String scriptJson(String value) {
        return value.replace("<", "\\u003c").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }

    /**
     * Runs on DISK. It stamps the route into the page, skips pages over MAX_JSON and rewrites the
     * gzip file only when the JSON differs from the stored copy. It then touches the file, records
     * the route as last-route and deletes the oldest page files beyond PAGE_LIMIT.
     */
    private static void store(Activity activity, String owner, String route, JSONObject page) {
        try {
            File dir = folder(activity, owner); if (!dir.isDirectory() && !dir.mkdirs()) return;
            page.put("route", route); byte[] raw = page.toString().getBytes(StandardCharsets.UTF_8);
            if (raw.length > MAX_JSON) return; JSONObject previous = read(activity, owner, route);
            if (previous == null || !page.toString().equals(previous.toString())) {
                ByteArrayOutputStream encoded = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(encoded)) { gzip.write(raw); }
                atomic(page(activity, owner, route), encoded.toByteArray());
            }
            // Touched even when the content is unchanged, so a revisited page counts as recent in
            // the trimming below.
            page(activity, owner, route).setLastModified(System.currentTimeMillis());
            if (!route.equals(last(activity, owner)))
                atomic(new File(dir, "last-route"), route.getBytes(StandardCharsets.UTF_8));
            // Files are sorted newest first, so with 26 files the two oldest, at indexes 24 and
            // 25, are deleted.
            File[] files = dir.listFiles((f, name) -> name.startsWith("page-") && name.endsWith(".gz"));
            if (files != null && files.length > PAGE_LIMIT) {
                Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
                for (int index = PAGE_LIMIT; index < files.length; index++) new AtomicFile(files[index]).delete();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Capture script read from assets once and cached, at most 90,000 bytes.
     */
    private static String captureScript(Context context) {
        if (captureAsset != null) return captureAsset;
        try (InputStream input = context.getAssets().open("ai_offline_capture.js")) {
            captureAsset = new String(readWithLimit(input, 90_000), StandardCharsets.UTF_8);
        } catch (Exception ignored) { captureAsset = ""; }
        return captureAsset;
    }

    /**
     * Composer script, at most 14,000 bytes. Callers invoke it by appending an argument list of
     * draft, route and a boolean: document() passes false, and keepTemporary passes an empty
     * draft, /temporary and true.
     */
    private static String composer(Context context) {
        if (composerAsset != null) return composerAsset;
        try (InputStream input = context.getAssets().open("ai_offline_composer.js")) {
            composerAsset = new String(readWithLimit(input, 14_000), StandardCharsets.UTF_8).trim();
        } catch (Exception ignored) { composerAsset = ""; }
        return composerAsset;
    }

    /**
     * Drawer navigation script, cached the same way and capped at 12,000 bytes.
     */
    private static String drawerScript(Context context) {
        if (drawerAsset != null) return drawerAsset;
        try (InputStream input = context.getAssets().open("ai_sidebar_navigation.js")) {
            drawerAsset = new String(readWithLimit(input, 12_000), StandardCharsets.UTF_8);
        } catch (Exception ignored) { drawerAsset = ""; }
        return drawerAsset;
    }

    /**
     * Recents toggle script, cached the same way and capped at 8,192 bytes; it is injected both
     * live and into offline pages.
     */
    private static String recentsScript(Context context) {
        if (recentsAsset != null) return recentsAsset;
        try (InputStream input = context.getAssets().open("ai_recents_toggle.js")) {
            recentsAsset = new String(readWithLimit(input, 8_192), StandardCharsets.UTF_8);
        } catch (Exception ignored) { recentsAsset = ""; }
        return recentsAsset;
    }

    /**
     * Called for the live WebView. It clears any temporary composer guard and returns early while
     * a capture is running or when the same URL was captured less than UPDATE_EVERY ago. Otherwise
     * it injects the drawer and recents scripts, syncs the theme and runs the capture script. The
     * result is either kept in memory as the temporary shell, or validated and passed to
     * storeHistory and captureAvatars.
     */
    static void capture(Activity activity, WebView view, String mode) {
        if (view == null || mode == null || mode.isEmpty()) return;
        String url = view.getUrl(), route = routeFor(mode, url), owner = owner(mode);
        if (route.isEmpty()) return;
        State state = state(activity);
        // A non-empty guard means keepTemporary started the composer in the live page. The
        // composer is deactivated and the guard reset, so keepTemporary can start it again later.
        if (!state.liveComposeGuard.isEmpty()) {
            state.liveComposeGuard = "";
            try { view.evaluateJavascript("if(window.p72OfflineLiveCompose)window.p72OfflineLiveCompose.active=false;", null); }
            catch (Exception ignored) {}
        }
        long now = SystemClock.elapsedRealtime();
        // Nothing happens when a capture is still pending, or when the same URL was captured less
        // than UPDATE_EVERY milliseconds ago.
        if (state.capturing || (url.equals(state.previousUrl) && now - state.capturedAt < UPDATE_EVERY)) return;
        String shortcuts = drawerScript(activity) + "\n" + recentsScript(activity);
        if (!shortcuts.isEmpty()) {
            try { view.evaluateJavascript(shortcuts, null); } catch (Exception ignored) {}
        }
        // When signed out the shortcuts still run but nothing is captured; the timestamp advances
        // anyway, so the throttle still applies.
        if (owner.isEmpty()) { state.previousUrl = url; state.capturedAt = now; return; }
        String script = captureScript(activity);
        if (script.isEmpty()) return;
        // capturing stays true until the callback runs, or is reset below if evaluateJavascript
        // throws.
        state.previousUrl = url; state.capturedAt = now; state.capturing = true;
        syncLiveTheme(activity, view, mode, owner, () -> {});
        try {
            view.evaluateJavascript(script, value -> {
                state.capturing = false;
                // The result is dropped if the activity is gone, the page navigated, or the
                // account changed while the script ran. It is also dropped if the returned literal
                // is longer than three times MAX_JSON.
                if (activity.isDestroyed() || !url.equals(view.getUrl())
                        || !owner.equals(owner(mode)) || value == null
                        || value.length() > MAX_JSON * 3L) return;
                try {
                    // evaluateJavascript delivers a JSON literal, and the capture script returns a
                    // string, so the snapshot text must be decoded from that literal first.
                    Object decoded = new JSONTokener(value).nextValue();
                    if (!(decoded instanceof String)) return;
                    JSONObject snapshot = new JSONObject((String) decoded);
                    // Temporary chats are never written to disk. The latest one is held in State
                    // so the offline panel can still open /temporary with its styling.
                    if (snapshot.optBoolean("temporary") || "/temporary".equals(route)) {
                        state.temporaryUrl = url; state.liveOwner = owner;
                        state.temporaryShell = snapshot;
                        return;
                    }
                    // ready defaults to true, so only an explicit false from the script stops the
                    // save.
                    if (!valid(snapshot) || !snapshot.optBoolean("ready", true)) return;
                    state.liveRoute = route; state.liveOwner = owner;
                    if (snapshot.optJSONArray("historyRows") != null)
                        DISK.execute(() -> storeHistory(activity, owner, snapshot));
                    captureAvatars(activity, view, mode, owner, url, route, snapshot);
                } catch (Exception ignored) {}
            });
        } catch (Exception ignored) { state.capturing = false; }
    }

    /**
     * Replaces avatar placeholders in the snapshot HTML with PNG data URLs copied from the screen,
     * then stores the snapshot. Markers give boxes in CSS pixels, and scale converts them to view
     * pixels using vw, the page's CSS width. Up to 8 markers are tried, each copy running
     * asynchronously, and the snapshot is saved after the last copy finishes. Below API 26, or
     * with no markers, the snapshot is saved unchanged.
     */
    private static void captureAvatars(Activity activity, WebView view, String mode, String owner,
            String url, String route, JSONObject snapshot) {
        Runnable save = () -> DISK.execute(() -> store(activity, owner, route, snapshot));
        JSONArray markers = snapshot.optJSONArray("avatars");
        if (Build.VERSION.SDK_INT < 26 || markers == null || markers.length() == 0) { save.run(); return; }
        // With vw 400 in a 1080 px wide view, scale is 2.7. A missing vw or a scale outside 0.4 to
        // 5 means the layout can't be mapped, so the snapshot is saved without avatars.
        double cssWidth = snapshot.optDouble("vw", 0), scale = cssWidth <= 0 ? 0 : view.getWidth() / cssWidth;
        if (!Double.isFinite(scale) || scale < 0.4 || scale > 5) { save.run(); return; }
        int[] location = new int[2]; view.getLocationInWindow(location);
        // pending starts at 1 for the loop itself and gains one per requested copy. The done.run()
        // after the loop releases that first count, so save runs only once the loop and every
        // callback have finished.
        int[] pending = {1}; int[] total = {0};
        Runnable done = () -> { if (--pending[0] == 0) save.run(); };
        for (int index = 0; index < Math.min(markers.length(), 8); index++) {
            JSONObject mark = markers.optJSONObject(index); if (mark == null) continue;
            String key = mark.optString("k");
            double x = mark.optDouble("x", -1), y = mark.optDouble("y", -1);
            double width = mark.optDouble("w", 0), height = mark.optDouble("h", 0);
            // A box must have a key of 1 to 32 word characters and sides of 14 to 96 CSS pixels,
            // and it must fit inside the view after scaling.
            if (!key.matches("[A-Za-z0-9_-]{1,32}") || !Double.isFinite(x + y + width + height) || x < 0 || y < 0
                    || width < 14 || height < 14 || width > 96 || height > 96 || (x + width) * scale > view.getWidth()
                    || (y + height) * scale > view.getHeight()) continue;
            // With scale 2.7, the view at window position (0, 100) and a marker at x 10, y 20,
            // size 32, the rect is left 27, top 154, right 113, bottom 240. That gives an 86 by 86
            // bitmap; larger rects are capped at 120 px per side.
            int left = location[0] + (int) Math.round(x * scale), top = location[1] + (int) Math.round(y * scale);
            int right = location[0] + (int) Math.round((x + width) * scale), bottom = location[1] + (int) Math.round((y + height) * scale);
            if (right <= left || bottom <= top) continue;
            Bitmap bitmap = Bitmap.createBitmap(Math.min(120, right - left), Math.min(120, bottom - top),
                    Bitmap.Config.ARGB_8888);
            Rect area = new Rect(left, top, right, bottom);
            pending[0]++;
            try {
                PixelCopy.request(activity.getWindow(), area, bitmap, result -> {
                    try {
                        // A copy is discarded if the offline panel is showing, since the screen
                        // would then show the overlay instead of the live page. It is also
                        // discarded if the URL or account changed, or if more than 150,000 data
                        // characters were already added.
                        if (result != PixelCopy.SUCCESS || activity.isDestroyed() || hasPanel(activity)
                                || !url.equals(view.getUrl()) || !owner.equals(owner(mode))
                                || total[0] > 150_000) return;
                        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
                        // Each PNG must compress to at most 40,000 bytes.
                        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, encoded)
                                || encoded.size() > 40_000) return;
                        String data = Base64.encodeToString(encoded.toByteArray(), Base64.NO_WRAP);
                        String html = snapshot.optString("html");
                        // Only the exact attribute data-p72-ai-avatar="key" gains a src. The
                        // change is kept only if the text actually changed and the HTML stays
                        // within MAX_HTML.
                        String from = "data-p72-ai-avatar=\"" + key + "\"";
                        String replacement = from + " src=\"data:image/png;base64," + data + "\"";
                        String replaced = html.replace(from, replacement);
                        if (!html.equals(replaced) && replaced.length() <= MAX_HTML) {
                            snapshot.put("html", replaced);
                            total[0] += data.length();
                        }
                    } catch (Exception ignored) {} finally {
                        // The bitmap is recycled and the counter released whether or not the copy
                        // succeeded, so the save still happens.
                        bitmap.recycle();
                        done.run();
                    }
                }, MAIN);
            } catch (Exception ignored) {
                bitmap.recycle();
                done.run();
            }
        }
        done.run();
    }

    /**
     * Returns true when the live WebView is on a temporary chat that capture recorded for the
     * current account, meaning the live view should stay up instead of the offline panel. The
     * first time for a given URL it also starts the composer in the live page and records that URL
     * in liveComposeGuard, so the composer isn't started twice.
     */
    static boolean keepTemporary(Activity activity, WebView view, String mode) {
        State state = STATES.get(activity);
        boolean temporary = view != null && state != null
                && !state.temporaryUrl.isEmpty() && state.temporaryUrl.equals(view.getUrl())
                && "/temporary".equals(routeFor(mode, view.getUrl()))
                && !state.liveOwner.isEmpty() && state.liveOwner.equals(owner(mode));
        if (temporary && !state.temporaryUrl.equals(state.liveComposeGuard)) {
            String script = composer(activity);
            if (!script.isEmpty()) {
                try {
                    view.evaluateJavascript(script + "(\"\",\"/temporary\",true);", null);
                    state.liveComposeGuard = state.temporaryUrl;
                } catch (Exception ignored) {}
            }
        }
        return temporary;
    }

    /**
     * True while an offline panel is attached for this activity.
     */
    static boolean hasPanel(Activity activity) {
        State state = STATES.get(activity);
        return state != null && state.panel != null;
    }

    /**
     * Creates and registers the activity's State on first use.
     */
    private static State state(Activity activity) {
        State state = STATES.get(activity);
        if (state == null) STATES.put(activity, state = new State());
        return state;
    }

    /**
     * A class list is kept only if it is under 500 characters made of letters, digits,
     * underscores, hyphens and spaces. Anything else becomes empty, so the value can't leave the
     * class attribute.
     */
    private static String classes(String value) {
        return value == null || value.length() >= 500 || !value.matches("[A-Za-z0-9_ -]*") ? "" : value;
    }

    /**
     * Aligns the live page theme with the owner's saved preference. It does nothing in legacy
     * mode, for URLs outside the site, or when the cookie account no longer matches owner. The
     * live script applies a pending offline choice and reports the tone it ended with, and the
     * callback saves that tone and clears the pending token. done runs in every case, including
     * skips and failures.
     */
    private static void syncLiveTheme(Activity activity, WebView view, String mode, String owner, Runnable done) {
        String url = view.getUrl();
        String account = "legacy".equals(mode) || routeFor(mode, url).isEmpty() ? "" : identity(mode, owner);
        if (owner.isEmpty() || account.isEmpty()) { done.run(); return; }
        SharedPreferences prefs = activity.getSharedPreferences(THEME_STORE, Context.MODE_PRIVATE);
        String pendingKey = "pending:" + owner, pending = prefs.getString(pendingKey, "");
        String desired = prefs.getString(owner, "");
        // Arguments are quoted with JSONObject.quote. desired is passed only when it is dark or
        // light, and pending is passed as a boolean literal.
        String script = "(function(url,account,desired,pending){" + LIVE_THEME + "})("
                + JSONObject.quote(url) + "," + JSONObject.quote(account) + ","
                + JSONObject.quote("dark".equals(desired) || "light".equals(desired) ? desired : "")
                + "," + !pending.isEmpty() + ")";
        try {
            view.evaluateJavascript(script, value -> {
                // Preferences are compared with the values read before the call, so a theme chosen
                // in the meantime isn't overwritten by this older result.
                if (!activity.isDestroyed() && url.equals(view.getUrl())
                        && account.equals(identity(mode, owner))
                        && pending.equals(prefs.getString(pendingKey, ""))
                        && desired.equals(prefs.getString(owner, ""))) {
                    // The callback receives a JSON literal, so the quoted forms "dark" and "light"
                    // are compared.
                    String tone = "\"dark\"".equals(value) ? "dark" : "\"light\"".equals(value) ? "light" : "";
                    if (!tone.isEmpty() && (!tone.equals(desired) || !pending.isEmpty()))
                        prefs.edit().putString(owner, tone).remove(pendingKey).apply();
                }
                done.run();
            });
        } catch (Exception ignored) { done.run(); }
    }

    /**
     * Three-state result: TRUE or FALSE from the owner's saved theme, or null for other modes,
     * signed-out users or no saved choice.
     */
    static Boolean preferredDark(Activity activity, String mode) {
        if (!"ai".equals(mode) && !"legacy".equals(mode)) return null;
        String owner = owner(mode);
        if (owner.isEmpty()) return null;
        String tone = activity.getSharedPreferences(THEME_STORE, Context.MODE_PRIVATE).getString(owner, "");
        return "dark".equals(tone) ? Boolean.TRUE : "light".equals(tone) ? Boolean.FALSE : null;
    }

    /**
     * A saved preference wins; with none saved, the snapshot's own dark flag decides.
     */
    private static boolean replayDark(Activity activity, String owner, JSONObject source) {
        String preferred = activity.getSharedPreferences(THEME_STORE, Context.MODE_PRIVATE).getString(owner, "");
        return "dark".equals(preferred) || (!"light".equals(preferred) && source.optBoolean("dark"));
    }

    /**
     * Assembles the offline HTML document. Its Content-Security-Policy allows only inline styles,
     * data images and scripts carrying this load's nonce, and it blocks connections, forms and
     * frames. The dark class comes from the dark argument, not the snapshot. Temporary pages leave
     * out OFFLINE_MEDIA and the history sidebar. The last animation frame restores the chat scroll
     * position.
     */
    private static String document(JSONObject page, String nonce, boolean temporary,
            JSONArray history, String route, boolean dark, String composerScript, String draft,
            String recentsScript) {
        String rootClass = classes(page.optString("rootClass")), bodyClass = classes(page.optString("bodyClass"));
        // The regex removes only the whole word dark, consuming the space before it, so "a dark b"
        // becomes "a b" while "darker" stays.
        String css = page.optString("css"), body = bodyClass.replaceAll("(?:^| )dark(?= |$)", "").trim();
        if (dark) body = (body + " dark").trim();
        // scrollTop is clamped to the range 0 to 1,000,000.
        int scroll = Math.max(0, Math.min(1_000_000, page.optInt("scrollTop")));
        // CSS containing a closing style tag is dropped entirely, since it would end the style
        // element early.
        if (css.toLowerCase(Locale.ROOT).contains("</style")) css = "";
        return "<!doctype html><html class=\"" + (rootClass + " p72ArchiveDrawerBoot").trim() + "\" style=\"" + styleAttr(page.optString("rootStyle"))
                + "\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1,viewport-fit=cover\">"
                + "<meta http-equiv=\"Content-Security-Policy\" content=\"default-src 'none'; img-src data:; style-src 'unsafe-inline'; "
                + "script-src 'nonce-" + nonce + "'; connect-src 'none'; form-action 'none'; frame-src 'none'; base-uri 'none'\">"
                + "<style>" + css + "\n.p72-offline-label{position:fixed;bottom:env(safe-area-inset-bottom,0px);right:6px;z-index:2147483600;"
                + "background:#222;color:#fff;border-radius:6px;padding:2px 6px;font:11px system-ui;pointer-events:none;opacity:.75}"
                + "[data-p72-image-missing]{background-color:#a6a6a626;border-radius:inherit;color:transparent;object-fit:contain}"
                + "html.p72ArchiveDrawerBoot #sidebar,html.p72ArchiveDrawerBoot #mainContainer,"
                + "html.p72ArchiveDrawerBoot #backdrop{transition:none!important}</style></head><body class=\""
                + body + "\" style=\"" + styleAttr(page.optString("bodyStyle")) + "\""
                + (temporary ? " data-p72-temp=\"1\"" : "") + ">" + page.optString("html")
                + "<span class=\"p72-offline-label\" role=\"status\">Offline</span>"
                + (composerScript.isEmpty() ? "" : "<script nonce=\"" + nonce + "\">" + composerScript
                + "(" + scriptJson(JSONObject.quote(draft)) + "," + JSONObject.quote(route) + ",false);</script>")
                + "<script nonce=\"" + nonce + "\">" + (temporary ? "" : OFFLINE_MEDIA + "\n")
                + OFFLINE_ACTIONS + "\n"
                + (temporary || history == null ? "" : "(function(){var HISTORY_ROWS=" + scriptJson(history.toString())
                                + ",HISTORY_MODE=" + JSONObject.quote(historyMode(page, route))
                                + ",HISTORY_ROUTE=" + JSONObject.quote(route) + ";" + SIDEBAR_HISTORY + "})();")
                + recentsScript
                + "\nrequestAnimationFrame(function(){var c=document.getElementById('chatContainer');"
                + "if(c)c.scrollTop=" + scroll + ";});</script></body></html>";
    }

    /**
     * A style is kept only if it is at most 12,000 characters with no <, and & and " are escaped
     * for the double-quoted attribute.
     */
    private static String styleAttr(String value) {
        return value.length() <= 12_000 && value.indexOf('<') < 0
                ? value.replace("&", "&amp;").replace("\"", "&quot;") : "";
    }

    /**
     * Back handling for the offline panel. It closes an open image first, leaves a temporary chat
     * for the page before it, and from a settings route returns to the remembered origin. It
     * returns false when there is no panel, the account changed, or the route is neither settings
     * nor temporary, so the caller can handle back itself.
     */
    static boolean goBackFromSettings(Activity activity) {
        State state = STATES.get(activity);
        Panel panel = state == null ? null : state.panel;
        if (panel == null || panel.route == null || !panel.owner.equals(owner(panel.mode))) return false;
        if (panel.imageOpen) {
            panel.imageOpen = false;
            panel.offline.evaluateJavascript("window.p72CloseOfflineImage && window.p72CloseOfflineImage()", null);
            return true;
        } else if ("/temporary".equals(panel.route)) {
            openPreviousFromTemporary(activity, panel);
            return true;
        } else if (!settingsRoute(panel.route)) return false;
        // /settings returns to where settings was entered, /profile/edit to profile or account
        // settings, and billing and appearance to their parent pages. Any other settings page goes
        // to /settings.
        String target = "/settings".equals(panel.route) ? panel.beforeSettings
                : "/profile/edit".equals(panel.route) ? panel.beforeEdit
                : "/settings/billing".equals(panel.route) ? panel.beforeBilling
                : "/settings/appearance".equals(panel.route) ? panel.beforeAppearance : "/settings";
        JSONObject shell = replay(activity, panel.owner, target, panel.settingsShell);
        // When the target has no snapshot, the last rendered chat page is reused if it is that
        // same route, or if both are home.
        if ("/settings".equals(panel.route) && shell == null && panel.aiShell != null
                && target.equals(panel.aiRoute)) shell = panel.aiShell;
        if ("/settings".equals(panel.route) && shell == null && "/".equals(target)
                && panel.aiShell != null && "/".equals(panel.aiRoute)) shell = panel.aiShell;
        if (shell != null) showPage(activity, panel, target, shell);
        else Toast.makeText(activity, "Open AI chat online once to save it", Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Reopens the page that led into the temporary chat, falling back to the home snapshot and
     * then to the last rendered chat page.
     */
    private static void openPreviousFromTemporary(Activity activity, Panel panel) {
        String target = panel.beforeTemporary;
        JSONObject shell = read(activity, panel.owner, target);
        if (shell == null) { target = "/"; shell = read(activity, panel.owner, "/"); }
        if (shell == null && panel.aiShell != null) { target = panel.aiRoute; shell = panel.aiShell; }
        if (shell != null) showPage(activity, panel, target, shell);
        else Toast.makeText(activity, "Open AI chat online once to save it", Toast.LENGTH_SHORT).show();
    }

    /**
     * Renders a route in the offline WebView. It first updates the back targets from the previous
     * panel.route, so these steps must run before panel.route is reassigned. settingsShell always
     * becomes the page just shown, and aiShell is replaced only for ordinary chat routes. History
     * comes from the per-mode file, or else from rows inside the snapshot, and every load gets a
     * fresh nonce.
     */
    private static void showPage(Activity activity, Panel panel, String route, JSONObject shell) {
        if ("/settings/billing".equals(route) && !route.equals(panel.route))
            panel.beforeBilling = "/settings/account".equals(panel.route) ? "/settings/account" : "/settings";
        if ("/settings/appearance".equals(route) && !route.equals(panel.route))
            panel.beforeAppearance = "/settings/general".equals(panel.route) ? "/settings/general" : "/settings";
        if ("/profile/edit".equals(route)) {
            if ("/settings/account".equals(panel.route) || "/profile".equals(panel.route))
                panel.beforeEdit = panel.route;
            else if (panel.route == null) panel.beforeEdit = "/profile";
        }
        // Entering settings from a chat page records that page. When the panel opens directly on
        // settings, the stored returnRoute is used instead, unless it is itself settings or
        // temporary.
        if (settingsRoute(route) && panel.route != null && !settingsRoute(panel.route)
                && !"/temporary".equals(panel.route)) {
            panel.beforeSettings = panel.route;
        } else if (settingsRoute(route) && panel.route == null) {
            String shellReturn = cleanRoute(shell.optString("returnRoute"));
            if (!shellReturn.isEmpty() && !settingsRoute(shellReturn) && !"/temporary".equals(shellReturn))
                panel.beforeSettings = shellReturn;
        }
        if ("/temporary".equals(route) && panel.route != null && !settingsRoute(panel.route)
                && !"/temporary".equals(panel.route)) {
            panel.beforeTemporary = panel.route;
        }
        // Leaving the temporary chat discards its draft.
        if ("/temporary".equals(panel.route) && !"/temporary".equals(route))
            panel.drafts.remove("/temporary");
        panel.route = route;
        // Navigating offline resets reconnect's retry clock and any readiness check in progress.
        panel.retryAt = 0;
        panel.checking = false;
        panel.imageOpen = false;
        panel.settingsShell = shell;
        if (!settingsRoute(route) && !"/temporary".equals(route)) {
            panel.aiRoute = route;
            panel.aiShell = shell;
        }
        String nonce = UUID.randomUUID().toString().replace("-", "");
        boolean temporary = "/temporary".equals(route);
        JSONArray history = temporary ? null : readHistory(activity, panel.owner, historyMode(shell, route));
        JSONArray liveHistory = history == null && !temporary ? shell.optJSONArray("historyRows") : history;
        boolean dark = replayDark(activity, panel.owner, shell);
        panel.offline.setBackgroundColor(dark ? 0xFF212121 : Color.WHITE);
        VoicePlayerStyler.paintWindowCanvas(activity, dark ? 0xFF212121 : Color.WHITE);
        // Loaded under LOCAL so that /open links resolve to the host go() accepts. Settings routes
        // get no composer, and other routes get the draft saved for them.
        panel.offline.loadDataWithBaseURL(LOCAL + "/", document(shell, nonce, temporary, liveHistory,
                route, dark, settingsRoute(route) ? "" : composer(activity),
                panel.drafts.getOrDefault(route, ""), recentsScript(activity)), "text/html", "UTF-8", null);
    }

    /**
     * Shows the offline panel over the live WebView. An existing panel for a different account is
     * removed first. It returns false when the activity is ending, no mode is known, the user is
     * signed out, or no snapshot exists. The route comes from the live URL, else the last stored
     * route, else /, and a missing snapshot falls back to /.
     */
    static boolean show(Activity activity, WebView original, String mode) {
        if (activity.isDestroyed() || activity.isFinishing()) return false;
        State state = state(activity);
        if ((mode == null || mode.isEmpty()) && state.panel != null) mode = state.panel.mode;
        if (mode == null || mode.isEmpty()) return false;
        String owner = owner(mode);
        if (state.panel != null && !state.panel.owner.equals(owner)) hide(activity);
        if (keepTemporary(activity, original, mode)) return true;
        if (state.panel != null) return true;
        if (owner.isEmpty()) return false;
        String route = routeFor(mode, original == null ? null : original.getUrl());
        if (route.isEmpty() || "/temporary".equals(route)) route = last(activity, owner);
        if (route.isEmpty()) route = "/";
        JSONObject snapshot = replay(activity, owner, route, null);
        if (snapshot == null && !"/".equals(route)) { route = "/"; snapshot = read(activity, owner, route); }
        if (snapshot == null) return false;
        View decorView = activity.getWindow().getDecorView();
        // The overlay is added directly to the decor view, which must be a FrameLayout.
        if (!(decorView instanceof FrameLayout)) return false;
        WebView offline = new WebView(activity);
        offline.setTag("offline-local-view");
        // The offline view has file, content and DOM storage access switched off; JavaScript stays
        // on for the bundled scripts.
        offline.getSettings().setAllowFileAccess(false);
        offline.getSettings().setAllowContentAccess(false);
        offline.getSettings().setJavaScriptEnabled(true);
        offline.getSettings().setDomStorageEnabled(false);
        // Copies viewport and font settings so the replay lays out like the live page.
        if (original != null) {
            WebSettings source = original.getSettings(), target = offline.getSettings();
            target.setUseWideViewPort(source.getUseWideViewPort());
            target.setLoadWithOverviewMode(source.getLoadWithOverviewMode());
            target.setTextZoom(source.getTextZoom());
            target.setDefaultFontSize(source.getDefaultFontSize());
            target.setMinimumFontSize(source.getMinimumFontSize());
            target.setStandardFontFamily(source.getStandardFontFamily());
        }
        offline.setBackgroundColor(replayDark(activity, owner, snapshot) ? 0xFF212121 : Color.WHITE);
        Panel panel = new Panel(offline, mode, owner, (ViewGroup) decorView, original);
        offline.addJavascriptInterface(new OfflinePhotoActions(activity, panel), "P72OfflinePhoto");
        // Every navigation in the offline view is cancelled. Only /open URLs on LOCAL, while the
        // same owner is still signed in, trigger an action.
        offline.setWebViewClient(new WebViewClient() {
            private boolean go(Uri uri) {
                if ("https".equals(uri.getScheme()) && LOCAL.substring(8).equals(uri.getHost())
                        && "/open".equals(uri.getPath()) && panel.owner.equals(owner(panel.mode))) {
                    String back = uri.getQueryParameter("back");
                    String theme = uri.getQueryParameter("theme");
                    // A theme choice is stored with a fresh pending token so the next
                    // syncLiveTheme pushes it to the live page. The page has already repainted
                    // itself, so only the view background and window colour change here.
                    if (theme != null) {
                        if ("dark".equals(theme) || "light".equals(theme)) {
                            activity.getSharedPreferences(THEME_STORE, Context.MODE_PRIVATE).edit()
                                    .putString(panel.owner, theme)
                                    .putString("pending:" + panel.owner, UUID.randomUUID().toString())
                                    .apply();
                            panel.offline.setBackgroundColor("dark".equals(theme) ? 0xFF212121 : Color.WHITE);
                            VoicePlayerStyler.paintWindowCanvas(activity,
                                    "dark".equals(theme) ? 0xFF212121 : Color.WHITE);
                        }
                        return true;
                    }
                    if ("online".equals(uri.getQueryParameter("history"))) {
                        Toast.makeText(activity, "Connect to the internet to manage AI chats", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    if ("settings".equals(back)) {
                        goBackFromSettings(activity);
                        return true;
                    }
                    if ("temporary".equals(back)) {
                        if ("/temporary".equals(panel.route)) openPreviousFromTemporary(activity, panel);
                        return true;
                    }
                    String target = cleanRoute(uri.getQueryParameter("path"));
                    if (target.isEmpty()) return true;
                    // A temporary chat uses the in-memory shell from capture when it belongs to
                    // this owner, else the home or current snapshot for styling. document() then
                    // replaces the chat with the temporary notice.
                    if ("/temporary".equals(target)) {
                        JSONObject temporaryShell = panel.owner.equals(state.liveOwner)
                                ? state.temporaryShell : null;
                        if (temporaryShell == null) temporaryShell = read(activity, panel.owner, "/");
                        if (temporaryShell == null) temporaryShell = read(activity, panel.owner, panel.route);
                        if (temporaryShell != null) showPage(activity, panel, target, temporaryShell);
                        else Toast.makeText(activity, "Temporary Chat needs internet to start", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    JSONObject next = replay(activity, panel.owner, target, panel.settingsShell);
                    if (next != null) showPage(activity, panel, target, next);
                    else Toast.makeText(activity, "Open this page online once to save it", Toast.LENGTH_SHORT).show();
                }
                return true;
            }

            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframe navigations are blocked without any action.
                if (request.isForMainFrame()) return go(request.getUrl());
                return true;
            }

            @Override @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return go(Uri.parse(url));
            }

            // Any request that isn't a data URL gets an empty response, so the replayed page
            // fetches nothing.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                if ("data".equals(request.getUrl().getScheme())) return null;
                return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
            }
        });
        // Hides the live view's subtree from accessibility while the overlay covers it; hide
        // restores the saved value.
        if (original != null) original.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        // When a live view exists, the overlay starts at size 0 and fit sizes it to the live
        // view's bounds; otherwise it fills the decor.
        panel.decor.addView(offline, new FrameLayout.LayoutParams(original == null ? ViewGroup.LayoutParams.MATCH_PARENT : 0,
                original == null ? ViewGroup.LayoutParams.MATCH_PARENT : 0));
        if (original != null) {
            panel.layout = () -> fit(panel);
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(panel.layout);
            fit(panel);
        }
        // state.panel is set before showPage, so the bridge and hasPanel already see this panel
        // during the first render.
        state.panel = panel;
        showPage(activity, panel, route, snapshot);
        return true;
    }

    /**
     * Places the overlay exactly over the live WebView, using window coordinates relative to the
     * decor. It runs on every global layout and returns early when nothing changed, so
     * setLayoutParams isn't called, and no new layout requested, on every pass.
     */
    private static void fit(Panel panel) {
        View source = panel.original;
        if (source == null || source.getWidth() < 1 || source.getHeight() < 1) return;
        int[] rootLocation = new int[2], sourceLocation = new int[2];
        panel.decor.getLocationInWindow(rootLocation);
        source.getLocationInWindow(sourceLocation);
        FrameLayout.LayoutParams current = (FrameLayout.LayoutParams) panel.offline.getLayoutParams();
        int left = sourceLocation[0] - rootLocation[0], top = sourceLocation[1] - rootLocation[1];
        int width = source.getWidth(), height = source.getHeight();
        if (current.width == width && current.height == height
                && current.leftMargin == left && current.topMargin == top) return;
        FrameLayout.LayoutParams next = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.LEFT);
        next.leftMargin = left;
        next.topMargin = top;
        panel.offline.setLayoutParams(next);
    }

    /**
     * Puts the draft typed offline into the live input. This happens only when the live page has
     * the same URL and account, is not a guest page, and has an empty input. done runs in every
     * case.
     */
    private static void restoreOfflineDraft(Activity activity, Panel panel, WebView view, String route, Runnable done) {
        String draft = panel.drafts.get(route), account = identity(panel.mode, panel.owner), url = view.getUrl();
        if (draft == null || draft.isEmpty() || account.isEmpty() || settingsRoute(route) || url == null) {
            done.run();
            return;
        }
        String script = "(function(d,u,id){if(location.origin!=='https://chat.site.example'||location.href!==u||typeof salaamHistoryScope72!=='string'||salaamHistoryScope72!==id||document.querySelector('.guest-shell,#guestSide'))return;var i=document.querySelector('#mainContainer #userInput');if(i&&!i.value){i.value=d;i.dispatchEvent(new Event('input',{bubbles:true}));}})("
                + JSONObject.quote(draft) + "," + JSONObject.quote(url) + "," + JSONObject.quote(account) + ")";
        try { view.evaluateJavascript(script, value -> done.run()); }
        catch (Exception ignored) { done.run(); }
    }

    /**
     * Called while the overlay is up to go back online. The first call, or one after RETRY_AFTER
     * without the live page reaching the route, loads the live URL with default caching. Otherwise
     * it probes LIVE_READY. On guest it hides the panel and loads the home page; on signed it
     * syncs the theme, restores the draft and hides the panel after the live page paints.
     */
    static boolean reconnect(Activity activity, WebView original) {
        State state = STATES.get(activity);
        if (state == null || state.panel == null || original == null) return false;
        Panel panel = state.panel;
        if (!panel.owner.equals(owner(panel.mode))) { hide(activity); return false; }
        String desired = panel.route, actual = routeFor(panel.mode, original.getUrl());
        long now = SystemClock.elapsedRealtime();
        // A load started at t=0 makes a call at t=5 s probe. At t=25 s a call probes only if the
        // live URL is already on the route; otherwise it loads again.
        if ((panel.retryAt != 0 && now - panel.retryAt <= RETRY_AFTER) || (desired.equals(actual) && panel.retryAt != 0)) {
            if (desired.equals(actual) && !panel.checking) {
                panel.checking = true;
                try {
                    original.evaluateJavascript(LIVE_READY, value -> {
                        // Each async step rechecks that this panel is still current and both
                        // routes still match, so a navigation in between cancels the hand-over.
                        if (!activity.isDestroyed() && state.panel == panel && desired.equals(panel.route)
                                && desired.equals(routeFor(panel.mode, original.getUrl()))) {
                            if ("\"guest\"".equals(value)) {
                                panel.checking = false;
                                hide(activity);
                                original.loadUrl(domain(panel.mode) + ("legacy".equals(panel.mode) ? "/chat" : "/"));
                                return;
                            }
                            if (!"\"signed\"".equals(value)) {
                                panel.checking = false;
                                return;
                            }
                            syncLiveTheme(activity, original, panel.mode, panel.owner,
                                    () -> restoreOfflineDraft(activity, panel, original, desired, () -> {
                                panel.checking = false;
                                if (!activity.isDestroyed() && state.panel == panel && panel.owner.equals(owner(panel.mode))
                                        && desired.equals(panel.route) && desired.equals(routeFor(panel.mode, original.getUrl()))) {
                                    if (Build.VERSION.SDK_INT >= 23) {
                                        // Remove the offline copy only after the live page has painted.
                                        original.postVisualStateCallback(72L, new WebView.VisualStateCallback() {
                                            @Override public void onComplete(long requestId) {
                                                if (!activity.isDestroyed() && state.panel == panel
                                                        && panel.owner.equals(owner(panel.mode))
                                                        && desired.equals(panel.route)
                                                        && desired.equals(routeFor(panel.mode, original.getUrl())))
                                                    hide(activity);
                                            }
                                        });
                                        return;
                                    }
                                    hide(activity);
                                }
                            }));
                            return;
                        }
                        panel.checking = false;
                    });
                } catch (Exception ignored) { panel.checking = false; }
            }
            return true;
        }
        // Starting a load records the time so the following calls probe instead of loading again.
        panel.retryAt = now;
        original.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        original.loadUrl(liveUrl(panel.mode, desired));
        return true;
    }

    /**
     * Detaches and destroys the overlay WebView, restores accessibility on the live view and
     * removes the layout listener. State, including the captured data, is kept.
     */
    static void hide(Activity activity) {
        State state = STATES.get(activity);
        if (state == null || state.panel == null) return;
        Panel panel = state.panel;
        state.panel = null;
        if (panel.original != null) panel.original.setImportantForAccessibility(panel.oldA11y);
        if (panel.layout != null && panel.decor.getViewTreeObserver().isAlive())
            panel.decor.getViewTreeObserver().removeOnGlobalLayoutListener(panel.layout);
        panel.decor.removeView(panel.offline);
        panel.offline.removeJavascriptInterface("P72OfflinePhoto");
        panel.offline.stopLoading();
        panel.offline.destroy();
    }

    /**
     * Also forgets the activity's State, ending all tracking for it.
     */
    static void release(Activity activity) {
        hide(activity);
        STATES.remove(activity);
    }

    /**
     * One overlay: its WebView, the account it was built for, drafts, and the navigation memory
     * used by back handling.
     */
    private static final class Panel {
        final WebView offline;
        final String mode, owner;
        final ViewGroup decor;
        final WebView original;
        final int oldA11y;
        /**
         * Access-ordered, so in draft() the first key in iteration order is the least recently
         * used route when trimming to 8.
         */
        final LinkedHashMap<String, String> drafts = new LinkedHashMap<>(8, .75f, true);
        ViewTreeObserver.OnGlobalLayoutListener layout;
        String route;
        JSONObject settingsShell, aiShell;
        /**
         * Back targets, updated by showPage.
         */
        String beforeSettings = "/", beforeEdit = "/profile", beforeBilling = "/settings", beforeAppearance = "/settings";
        /**
         * aiRoute and aiShell are the last chat page shown, used as a fallback when a stored
         * snapshot is missing; beforeTemporary is the page that led into the temporary chat.
         */
        String aiRoute = "/", beforeTemporary = "/";
        /**
         * elapsedRealtime when reconnect last started a live load, or 0 when none is running.
         */
        long retryAt;
        boolean checking;
        /**
         * Written from bridge calls on the UI thread and read by goBackFromSettings.
         */
        volatile boolean imageOpen;

        Panel(WebView offline, String mode, String owner, ViewGroup decor, WebView original) {
            this.offline = offline; this.mode = mode; this.owner = owner;
            this.decor = decor; this.original = original;
            // Saved so hide can restore the live view's accessibility setting.
            oldA11y = original == null ? 0 : original.getImportantForAccessibility();
        }
    }

    /**
     * Per-activity data shared by capture, keepTemporary, show and the panel.
     */
    private static final class State {
        Panel panel;
        long capturedAt;
        boolean capturing;
        /**
         * previousUrl and capturedAt drive capture throttling. liveOwner with temporaryUrl and
         * temporaryShell identify the last temporary chat, and liveComposeGuard is the temporary
         * URL the live composer was started for.
         */
        String previousUrl = "", liveOwner = "", liveRoute = "", temporaryUrl = "", liveComposeGuard = "";
        JSONObject temporaryShell;
    }

    /**
     * JavaScript bridge exposed as P72OfflinePhoto. Bridge methods aren't called on the main
     * thread, so each one moves to the UI thread before touching panel state. The activity is held
     * weakly so the bridge doesn't keep it alive.
     */
    private static final class OfflinePhotoActions {
        private final Panel panel;
        private final WeakReference<Activity> activity;
        OfflinePhotoActions(Activity activity, Panel panel) {
            this.activity = new WeakReference<>(activity);
            this.panel = panel;
        }
        /**
         * The bridge acts only for the current panel of a live activity, on a regular chat page,
         * while the same account is still signed in.
         */
        private boolean active(Activity host) {
            State state = STATES.get(host);
            return state != null && state.panel == panel && !host.isFinishing()
                    && !host.isDestroyed() && panel.route != null
                    && !AiOfflineArchive.settingsRoute(panel.route)
                    && !"/temporary".equals(panel.route)
                    && panel.owner.equals(owner(panel.mode));
        }
        /**
         * Stores the offline draft for the current route. Empty text deletes it, storing a ninth
         * route evicts the least recently used one, and values over 100,000 characters are
         * ignored.
         */
        @JavascriptInterface public void draft(String route, String value) {
            Activity host = activity.get();
            if (host == null || route == null || value == null || value.length() > 100_000) return;
            host.runOnUiThread(() -> {
                State state = STATES.get(host);
                if (state == null || state.panel != panel || host.isDestroyed()
                        || host.isFinishing() || !route.equals(panel.route)
                        || AiOfflineArchive.settingsRoute(route)
                        || !panel.owner.equals(owner(panel.mode))) return;
                if (value.isEmpty()) panel.drafts.remove(route);
                else {
                    panel.drafts.put(route, value);
                    while (panel.drafts.size() > 8) panel.drafts.remove(
                            panel.drafts.keySet().iterator().next());
                }
            });
        }
        @JavascriptInterface public void view(boolean open) {
            Activity host = activity.get();
            if (host == null) return;
            host.runOnUiThread(() -> { if (active(host)) panel.imageOpen = open; });
        }
        /**
         * Accepts only png, jpeg or webp base64 data URLs up to 180,000 characters; the prefix
         * before the comma picks the MIME type and extension. Decoding and writing happen on DISK.
         * API 29 is required because the MediaStore entry uses RELATIVE_PATH and IS_PENDING.
         */
        @JavascriptInterface public void exportImage(String value, boolean share) {
            Activity host = activity.get();
            if (host == null || value == null || value.length() > 180_000) return;
            int comma = value.indexOf(',');
            if (comma < 1) return;
            String mime, extension;
            switch (value.substring(0, comma)) {
                case "data:image/png;base64": mime = "image/png"; extension = ".png"; break;
                case "data:image/jpeg;base64": mime = "image/jpeg"; extension = ".jpg"; break;
                case "data:image/webp;base64": mime = "image/webp"; extension = ".webp"; break;
                default: return;
            }
            host.runOnUiThread(() -> {
                if (active(host)) {
                    if (Build.VERSION.SDK_INT < 29) {
                        Toast.makeText(host, "Offline image export needs Android 10 or later",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    DISK.execute(() -> write(host, value.substring(comma + 1), mime, extension, share));
                }
            });
        }
        /**
         * Runs on DISK. Decoding only the bounds checks that the bytes are the declared image type
         * with sides of 1 to 960 px. It then inserts a pending MediaStore entry under Pictures,
         * writes the bytes and clears IS_PENDING so the image becomes visible. For share it opens
         * a chooser; any failure deletes the entry and shows an error toast.
         */
        private void write(Activity host, String base64, String mime,
                String extension, boolean share) {
            ContentResolver resolver = host.getContentResolver();
            Uri output = null;
            try {
                byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                if (!mime.equals(options.outMimeType) || options.outWidth < 1
                        || options.outHeight < 1 || options.outWidth > 960
                        || options.outHeight > 960) throw new IOException("Invalid saved image");
                ContentValues details = new ContentValues();
                details.put(MediaStore.Images.Media.DISPLAY_NAME,
                        "72Virgin-" + System.currentTimeMillis() + extension);
                details.put(MediaStore.Images.Media.MIME_TYPE, mime);
                details.put(MediaStore.Images.Media.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES + "/72Virgin");
                details.put(MediaStore.Images.Media.IS_PENDING, 1);
                output = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, details);
                if (output == null) throw new IOException("No destination");
                try (OutputStream stream = resolver.openOutputStream(output)) {
                    if (stream == null) throw new IOException("Cannot write");
                    stream.write(bytes);
                }
                details.clear();
                details.put(MediaStore.Images.Media.IS_PENDING, 0);
                resolver.update(output, details, null, null);
                Uri saved = output;
                host.runOnUiThread(() -> {
                    if (host.isDestroyed() || host.isFinishing()) return;
                    if (share && active(host)) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_SEND).setType(mime)
                                    .putExtra(Intent.EXTRA_STREAM, saved)
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // ClipData carries the URI so the read grant reaches whichever app is
                            // chosen through the chooser.
                            intent.setClipData(ClipData.newUri(resolver, "Saved image", saved));
                            host.startActivity(Intent.createChooser(intent, "Share image"));
                        } catch (Exception ignored) {
                            Toast.makeText(host, "Image saved. Sharing is unavailable",
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else Toast.makeText(host, "Image saved to Pictures/72Virgin",
                            Toast.LENGTH_SHORT).show();
                });
            } catch (Exception ignored) {
                // Removes an entry that was created but never completed.
                if (output != null) try { resolver.delete(output, null, null); }
                catch (Exception ignoredCleanup) {}
                host.runOnUiThread(() -> {
                    if (!host.isDestroyed())
                        Toast.makeText(host, "Unable to save this image",
                                Toast.LENGTH_SHORT).show();
                });
            }
        }
    }
}
