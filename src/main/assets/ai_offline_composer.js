// Called as (draft, route, live). Offline: puts the saved draft into the composer and reports edits
// to the app. Live temporary chat: keeps the text while there is no connection.
(function(draft, route, live) {
  var input = document.querySelector('#mainContainer #userInput') || document.getElementById('userInput');
  if (!input) return;
  if (live) {
    window.p72OfflineLiveCompose = {active: true};
    document.addEventListener('click', function(e) {
      var send = e.target.closest && e.target.closest('#sendBtn');
      if (send && window.p72OfflineLiveCompose.active && !navigator.onLine) { e.preventDefault(); e.stopImmediatePropagation(); }
    }, true);
    return;
  }
  if (draft && !input.value) input.value = draft;
  input.addEventListener('input', function() {
    if (window.P72OfflinePhoto) window.P72OfflinePhoto.draft(route, input.value);
  });
})
