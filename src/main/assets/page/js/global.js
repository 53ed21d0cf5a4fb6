/* Global: the object the app talks to (see Page.java / SDKJsInterface.java).
   A page puts its own handlers on Global.page: init(params), reload(), pause(),
   audio(type, media, percent), download(type, code, progress). All are optional. */
var Global = (function (w) {
  var G = {
    isActive: false, dataFile: '../json/test_data.json', serverRoot: '', version: '', lat: 0, lng: 0, params: null,
    backMethod: 'viewBack',   // 'back' on pages that are their own activity
    playing: null,            // key of the media now playing, see playKey
    page: {}
  };

  function fire(name, args) {
    var f = G.page[name];
    if (typeof f === 'function') { return f.apply(null, args); }
  }

  /* ---- hooks called by the app ---- */
  G.setDefaultData = function (dataFile, serverRoot, version, lat, lng) {
    G.dataFile = dataFile || G.dataFile;
    G.serverRoot = serverRoot || ''; G.version = version || '';
    G.lat = Number(lat) || 0; G.lng = Number(lng) || 0;
  };
  G.init = function (params) {
    if (typeof params === 'string') { try { params = JSON.parse(params); } catch (e) {} }
    G.params = params === undefined ? null : params;
    fire('init', [G.params]);
  };
  G.onReload = function () { G.playing = null; fire('reload', []); G.refreshPlayButtons(); };
  G.onPause = function () { fire('pause', []); };
  G.onLeftBtnClick = function () { G.back(); };
  G.onRightBtnClick = function () {};

  function audio(type) {
    return function (media, percent) {
      var key = media ? G.playKey(media.id, media.attractionId, media.guideId) : null;
      if (type === 'start' || type === 'play' || type === 'update') { G.playing = key; }
      else if (G.playing === key) { G.playing = null; }
      G.refreshPlayButtons();
      fire('audio', [type, media, percent]);
    };
  }
  G.onAudioStart = audio('start');
  G.onAudioPlay = audio('play');
  G.onAudioStop = audio('stop');
  G.onAudioError = audio('error');
  G.onAudioEnd = audio('end');
  G.onAudioUpdate = audio('update');

  function download(type) {
    return function (code, progress) { fire('download', [type, code, progress]); };
  }
  G.onDownloadStart = download('start');
  G.onDownloadStop = download('stop');
  G.onDownloadUpdate = download('update');
  G.onDownloadFail = download('fail');
  G.onDownloadSuccess = download('success');

  /* ---- calls into the app ---- */
  G.call = function (method, data) {
    if (!w.sdk || !w.sdk.method) { return; }
    w.sdk.method(JSON.stringify({ method: method, data: data || {} }));
  };
  // Registers window[name] for the app to call as javascript:name(...).
  // One-shot unless keep is true. Returns the name, to pass as callBack.
  G.callback = function (name, fn, keep) {
    w[name] = function () {
      if (!keep) { w[name] = function () {}; }
      return fn.apply(null, arguments);
    };
    return name;
  };
  G.back = function () { G.call(G.backMethod, { index: 0 }); };
  G.openView = function (url, params, title) {
    G.call('openView', { url: url, title: title || '', titleBarType: 0, leftBtnType: 1,
      rightBtnType: 0, rightBtnText: '', lightBar: 1, noAnimation: 0,
      params: JSON.stringify(params || {}) });
  };
  G.direction = function (lat, lng, address) {
    G.call('direction', { lat: Number(lat) || 0, lon: Number(lng) || 0, address: address || '' });
  };

  /* ---- audio buttons: <button data-play="KEY" onclick="Global.play(m,a,g)">Play</button> ---- */
  G.playKey = function (mediaId, attractionId, guideId) {
    return (Number(mediaId) || 0) + '_' + (Number(attractionId) || 0) + '_' + (Number(guideId) || 0);
  };
  G.play = function (mediaId, attractionId, guideId) {
    G.call('playAudio', { mediaId: Number(mediaId) || 0, attractionId: Number(attractionId) || 0,
      guideId: Number(guideId) || 0 });
  };
  G.playButton = function (mediaId, attractionId) {
    var key = G.playKey(mediaId, attractionId, 0);
    return '<button data-play="' + key + '" onclick="Global.play(' + (Number(mediaId) || 0) + ',' +
      (Number(attractionId) || 0) + ',0)">' + (G.playing === key ? 'Stop' : 'Play') + '</button>';
  };
  G.refreshPlayButtons = function () {
    if (!w.document || !document.querySelectorAll) { return; }
    var b = document.querySelectorAll('[data-play]');
    for (var i = 0; i < b.length; i++) {
      b[i].innerHTML = b[i].getAttribute('data-play') === G.playing ? 'Stop' : 'Play';
    }
  };

  /* ---- data and small utilities ---- */
  // fn(data) with data = {attractions, guideAttractions, stations}, or fn(null) on failure.
  G.loadData = function (fn) {
    var x = new XMLHttpRequest();
    x.onreadystatechange = function () {
      if (x.readyState !== 4) { return; }
      var d = null;
      if ((x.status === 200 || x.status === 0) && x.responseText) {
        try { d = JSON.parse(x.responseText); } catch (e) {}
      }
      fn(d);
    };
    try { x.open('GET', G.dataFile, true); x.send(null); } catch (e) { fn(null); }
  };
  G.find = function (list, id) { // item of list whose id == id, or null
    for (var i = 0; list && i < list.length; i++) { if (Number(list[i].id) === Number(id)) { return list[i]; } }
    return null;
  };
  G.esc = function (s) {
    return String(s === undefined || s === null ? '' : s).replace(/&/g, '&amp;').replace(/</g, '&lt;')
      .replace(/>/g, '&gt;').replace(/"/g, '&quot;').replace(/'/g, '&#39;');
  };
  G.$ = function (id) { return document.getElementById(id); };
  return G;
})(window);
