// Stand-in for SubOverlay: the AndroidSubs bridge and the SUB.* calls it makes. The page's answers
// and what it shows are written into #log for SubsPageTest to read from the dumped DOM.
var log = document.createElement('pre');
log.id = 'log';
document.body.appendChild(log);
function note(s) { log.textContent += s + '\n'; }
window.AndroidSubs = {
  ready: function () { note('ready'); },
  fail: function (reason) { note('fail ' + reason); }
};
var text = document.getElementById('text');
function at(sec) { SUB.time(sec, false, 1); note('at ' + sec + ' ' + JSON.stringify(text.textContent)); }
function look() {
  var cs = getComputedStyle(text), v = document.getElementById('video').getBoundingClientRect();
  note('look ' + cs.color + ' ' + cs.backgroundColor + ' ' + Math.round(parseFloat(cs.fontSize)) + 'px'
      + (cs.textShadow === 'none' ? '' : ' outline'));
  note('video ' + [v.left, v.top, v.width, v.height] + ' line '
      + (v.bottom - document.getElementById('line').getBoundingClientRect().bottom) + ' above bottom');
}

// SubRip with CRLF endings and a style object as PlayerTools.subStyleJson writes it.
SUB.load('1\r\n00:00:01,000 --> 00:00:02,500\r\nHello\r\n\r\n2\r\n00:00:03,000 --> 00:00:04,000\r\n'
    + '<i>Second</i>\r\nline\r\n', 'srt', 1920, 1080,
    {"size":2.00,"color":"FFE14D","box":true,"bottom":0.220});
SUB.layout(1920, 1080, 0, 100, 400, 225);
[0.5, 1, 2.7, 3.5, 4].forEach(at);
look();
// WebVTT, which PlayerActivity hands over as "srt".
SUB.load('WEBVTT\n\n00:05.000 --> 00:06.000 align:start\nVTT cue\n', 'srt', 1920, 1080,
    {"size":1.00,"color":"FFFFFF","box":false,"bottom":0.047});
at(5.5);
// ASS: style null, as PlayerActivity passes it.
SUB.load('[Script Info]\nTitle: t\n\n[Events]\n'
    + 'Format: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n'
    + 'Dialogue: 0,0:00:01.00,0:00:03.00,Default,,0,0,0,,{\\an8}Hello, {\\i1}world{\\i0}\\Nline two\n',
    'ass', 1920, 1080, null);
[2, 3].forEach(at);
look();
SUB.clear();
at(2);
SUB.load('no cues here\n', 'srt', 1920, 1080, null);
