// Shows or hides the list of recent chats in the sidebar. It listens on window, ahead of the offline
// copy's click handler on document, which stops every click on a button.
(function(){if(window.__p72Recents)return;window.__p72Recents=1;
window.addEventListener('click',function(e){var t=e.target.closest&&e.target.closest('[data-p72-recents-toggle]'),list=document.getElementById('sidebarContent');
if(!t||!list)return;e.preventDefault();list.hidden=!list.hidden;t.setAttribute('aria-expanded',String(!list.hidden));},true);})();
