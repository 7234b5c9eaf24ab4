// Captures the signed-in AI chat page for AiOfflineArchive and returns it as a JSON string.
(function(){
  var D=document,B=D.body,H=D.documentElement;
  if(!B||D.readyState!=='complete'||D.querySelector('.guest-shell,#guestSide'))return JSON.stringify({format:2,ready:false});
  // The routes AiOfflineArchive.cleanRoute accepts; any other gives ''.
  function clean(r){
    if(!r||r.length>240||r.charAt(0)!=='/'||r.slice(0,2)==='//'||/[\\#%]/.test(r))return '';
    if(r==='/chat'||r==='/chat/')return '/';
    return /^\/(image|groups|temporary|settings|profile|profile\/edit)?$/.test(r)||/^\/(c|groups)\/[A-Za-z0-9_-]{1,120}$/.test(r)
      ||/^\/image\?id=[A-Za-z0-9_-]{1,120}$/.test(r)
      ||/^\/settings\/(account|security|usage|billing|general|appearance|voice|personalization|keyboard|data-controls)$/.test(r)?r:'';
  }
  function routeOf(href){
    try{var u=new URL(href,location.href);if(u.origin!==location.origin)return '';
      var p=u.pathname.length>1?u.pathname.replace(/\/$/,''):u.pathname;return clean(p==='/image'?p+u.search:p);}catch(e){return '';}
  }
  var route=routeOf(location.href),settings=/^\/(settings|profile)(\/|$)/.test(route);
  var source=settings?D.getElementById('cgFull'):B;
  if(!source||(settings&&source.hidden)||(!settings&&!D.getElementById('chatContainer')))return JSON.stringify({format:2,ready:false});
  var copy=source.cloneNode(true),avatars=[];
  // Avatars (small square images) are marked for the app to paint in; other outside images show as missing.
  var live=source.querySelectorAll('img'),kept=copy.querySelectorAll('img');
  for(var i=0;i<live.length;i++){
    var src=live[i].getAttribute('src')||'',r=live[i].getBoundingClientRect();
    if(/^data:image\//.test(src))continue;
    kept[i].removeAttribute('src');kept[i].removeAttribute('srcset');
    if(avatars.length<8&&r.width>=14&&r.width<=96&&Math.abs(r.width-r.height)<2&&r.top>=0&&r.bottom<=innerHeight){
      var key='a'+avatars.length;kept[i].setAttribute('data-p72-ai-avatar',key);
      avatars.push({k:key,x:r.left,y:r.top,w:r.width,h:r.height});
    }else kept[i].setAttribute('data-p72-image-missing','1');
  }
  var links=source.querySelectorAll('a[href]'),copies=copy.querySelectorAll('a[href]');
  for(var j=0;j<links.length;j++){var to=routeOf(links[j].href);if(to)copies[j].setAttribute('data-p72-route',to);}
  // Nothing of the page runs offline: scripts, frames and inline handlers go.
  for(var n of copy.querySelectorAll('script,iframe,object,embed,noscript,template'))n.remove();
  for(var el of [copy].concat(Array.from(copy.querySelectorAll('*'))))
    for(var a of Array.from(el.attributes))if(/^on/i.test(a.name))el.removeAttribute(a.name);
  var css=[];
  for(var sheet of Array.from(D.styleSheets)){try{for(var rule of Array.from(sheet.cssRules))css.push(rule.cssText);}catch(e){}}
  css=css.join('\n');if(css.length>650000)css='';
  var rows=[],mode=/^\/groups/.test(route)?'group':/^\/image/.test(route)?'image':'chat';
  for(var item of D.querySelectorAll('#sidebarContent .history-item,#cgPinnedContent .history-item')){
    var link=item.matches('a[href]')?item:item.querySelector('a[href]'),to=item.getAttribute('data-p72-route')||(link?routeOf(link.href):'');
    if(clean(to))rows.push([to,item.textContent.trim().slice(0,640),!!item.closest('#cgPinnedContent')]);
  }
  var box=D.getElementById('chatContainer'),html;
  if(settings){
    html='<section id="cgFull" class="'+String(source.className).replace(/[^A-Za-z0-9_ -]/g,'')+'">'+copy.innerHTML+'</section>';
  }else html=copy.innerHTML;
  var back=D.referrer?routeOf(D.referrer):'';
  var loading=typeof cgInitialLoading!=='undefined'&&cgInitialLoading;
  return JSON.stringify({format:2,ready:!loading,temporary:route==='/temporary',html:html,css:css,
    rootClass:H.className,bodyClass:B.className,rootStyle:H.getAttribute('style')||'',bodyStyle:B.getAttribute('style')||'',
    dark:B.classList.contains('dark'),scrollTop:box?Math.round(box.scrollTop):0,vw:innerWidth,avatars:avatars,
    historyMode:mode,historyRows:rows,settingsPanelHtml:settings,returnRoute:settings&&!/^\/(settings|profile)/.test(back)?back:''});
})()
