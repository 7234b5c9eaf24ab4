// Closes the open sidebar drawer on a narrow screen once a chat in it is chosen.
(function(){if(window.__p72SidebarNav)return;window.__p72SidebarNav=1;
document.addEventListener('click',function(e){var item=e.target.closest&&e.target.closest('#sidebar .history-item,#sidebar a[href]'),s=document.getElementById('sidebar'),o=document.getElementById('backdrop');
if(!item||!s||!s.classList.contains('open')||innerWidth>=768)return;s.classList.remove('open');if(o)o.classList.remove('show');},true);})();
