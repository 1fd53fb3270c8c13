// The second page of a fixed-layout spread (frame2): the same highlighter, talking to its own
// bridge.
var highlightBridge = window.JSInterfaceSpread;
var script = document.createElement('script');
script.type = 'text/javascript';
script.src = 'file:///android_asset/TextHighlighter.js';
document.body.appendChild(script);
