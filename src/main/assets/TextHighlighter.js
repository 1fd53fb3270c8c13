// Highlights of one page, injected by ReaderWebView. A highlight wraps the selected text in
// coloured spans; the page's highlights travel to and from the app as one JSON list of
// {id, start, end, color}, start and end being character offsets in the text of the body.
var highlightBridge = window.highlightBridge || window.JSInterface;
var highlights = [];
var lastSelectedHighlights = null;

function textOffset(node, offset) {
    var range = document.createRange();
    range.setStart(document.body, 0);
    range.setEnd(node, offset);
    return range.toString().length;
}

function highlightSpans(id) {
    return Array.prototype.slice.call(document.querySelectorAll('span[data-highlight="' + id + '"]'));
}

function findHighlight(id) {
    for (var i = 0; i < highlights.length; i++) {
        if (highlights[i].id == id) return highlights[i];
    }
    return null;
}

function onHighlightClick(e) {
    lastSelectedHighlights = Number(this.getAttribute('data-highlight'));
    highlightBridge.onSelectHighlight(lastSelectedHighlights);
    e.stopPropagation();
    return false;
}

function wrapHighlight(h) {
    var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false);
    var nodes = [];
    while (walker.nextNode()) nodes.push(walker.currentNode);
    var position = 0;
    for (var i = 0; i < nodes.length; i++) {
        var node = nodes[i];
        var from = Math.max(h.start - position, 0), to = Math.min(h.end - position, node.length);
        position += node.length;
        if (from >= to) continue;
        if (to < node.length) node.splitText(to);
        if (from > 0) node = node.splitText(from);
        var span = document.createElement('span');
        span.setAttribute('data-highlight', h.id);
        span.style.backgroundColor = h.color;
        span.onclick = onHighlightClick;
        node.parentNode.replaceChild(span, node);
        span.appendChild(node);
    }
}

function highlight() {
    var selection = window.getSelection();
    if (selection.rangeCount == 0 || selection.isCollapsed) return;
    var range = selection.getRangeAt(0);
    var h = {id: Date.now(), start: textOffset(range.startContainer, range.startOffset),
        end: textOffset(range.endContainer, range.endOffset), color: '#ffcc80'};
    var text = range.toString();
    selection.removeAllRanges();
    wrapHighlight(h);
    highlights.push(h);
    lastSelectedHighlights = h.id;
    highlightBridge.onAfterHighlight(text, h.id, JSON.stringify(highlights));
}

function changeColorLastSelectedHighlight(color) {
    var h = findHighlight(lastSelectedHighlights);
    if (h == null) return;
    h.color = color;
    highlightSpans(h.id).forEach(function (span) { span.style.backgroundColor = color; });
    highlightBridge.onHighlightChanged(h.id, JSON.stringify(highlights));
}

function removeLastSelectedHighlight() {
    var h = findHighlight(lastSelectedHighlights);
    if (h == null) return;
    highlightSpans(h.id).forEach(function (span) {
        var parent = span.parentNode;
        while (span.firstChild) parent.insertBefore(span.firstChild, span);
        parent.removeChild(span);
        parent.normalize();
    });
    highlights.splice(highlights.indexOf(h), 1);
    lastSelectedHighlights = null;
    highlightBridge.onHighlightRemoved(h.id, JSON.stringify(highlights));
}

(function () {
    var saved = highlightBridge.onLoadHighlightFromJSON();
    if (saved) {
        highlights = JSON.parse(saved);
        highlights.forEach(wrapHighlight);
    }
})();
