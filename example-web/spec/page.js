/* The page under test, opened as a data URL so that the project needs no web server. */
const PAGE = "data:text/html;charset=utf-8," + encodeURIComponent([
    '<html><head><title>Shop</title></head><body>',
    '<h1 id="title">Torrotro Shop</h1>',
    '<input id="user" value="guest"> <button id="greet" onclick="out.textContent = \'Hello \' + user.value">Greet</button>',
    '<div id="out"></div>',
    '<div id="dbl" ondblclick="this.textContent = \'double\'">double-click me</div>',
    '<div id="ctx" oncontextmenu="this.textContent = \'context\'; return false">right-click me</div>',
    '<div id="hover" onmouseover="this.textContent = \'hovered\'">hover me</div>',
    '<input id="first" onfocus="focused.textContent = \'first\'"> <input id="second"> <span id="focused"></span>',
    '<input id="file" type="file" onchange="fileName.textContent = this.files[0].name"> <span id="fileName"></span>',
    '<input id="locked" readonly value="fixed">',
    '<div id="gone" style="display: none">hidden</div>',
    '<button id="ask" onclick="answer.textContent = prompt(\'Name?\')">Ask</button>',
    '<button id="confirm" onclick="answer.textContent = confirm(\'Sure?\')">Confirm</button>',
    '<div id="answer"></div>',
    '<a id="next" href="about:blank">next</a>',
    '<div style="height: 3000px"></div><div id="bottom">bottom</div>',
    '</body></html>'
].join("\n"));

const HEADLESS = {"goog:chromeOptions": {args: ["--headless", "--no-sandbox", "--disable-gpu"]}};
