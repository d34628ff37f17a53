// Stand-in for two servers the app reads over HTTP, on 127.0.0.1 (port: argv[2], default 8546):
// - the exchange price feed (Yahoo Finance's chart endpoint, /yahoo/v8/finance/chart/<symbol>),
//   answering a month of daily closes per symbol from prices.json (the last close is the price);
// - the thesis board (/api/comments), keeping posts in memory per namespace ("coin"), each
//   given its id and time here.
const http = require("http");
const crypto = require("crypto");
const closesBySymbol = require("./prices.json");

const port = Number(process.argv[2] || 8546);
const DAY = 86400;
const boards = new Map();

function send(res, status, body) {
  res.writeHead(status, { "content-type": "application/json" });
  res.end(JSON.stringify(body));
}

function chart(res, symbol) {
  const closes = closesBySymbol[symbol];
  if (!closes) {
    return send(res, 404, { chart: { result: null, error: { code: "Not Found", description: "No data found, symbol may be delisted" } } });
  }
  const today = Math.floor(Date.now() / 1000 / DAY) * DAY;
  const timestamp = closes.map((_, i) => today - (closes.length - 1 - i) * DAY);
  send(res, 200, {
    chart: {
      result: [{
        meta: { symbol, currency: "USD", regularMarketPrice: closes[closes.length - 1], chartPreviousClose: closes[0] },
        timestamp,
        indicators: { quote: [{ close: closes }] },
      }],
      error: null,
    },
  });
}

function readJson(req) {
  return new Promise((resolve) => {
    let text = "";
    req.on("data", (chunk) => (text += chunk));
    req.on("end", () => {
      try { resolve(JSON.parse(text)); } catch { resolve(null); }
    });
  });
}

async function comments(req, res, url) {
  if (req.method === "GET") {
    const coin = url.searchParams.get("coin");
    if (!coin) return send(res, 400, { error: "Which board? Give coin." });
    return send(res, 200, { comments: boards.get(coin) || [] });
  }
  if (req.method !== "POST") return send(res, 405, { error: "GET or POST only." });
  const body = await readJson(req);
  const coin = body && typeof body.coin === "string" ? body.coin : "";
  const name = body && typeof body.name === "string" ? body.name.trim() : "";
  const text = body && typeof body.text === "string" ? body.text.trim() : "";
  if (!coin || !name || !text) return send(res, 400, { error: "A post needs a board, a name and some text." });
  if (text.length > 600) return send(res, 400, { error: "That post is too long." });
  const comment = { id: crypto.randomUUID(), name, text, at: Date.now() };
  boards.set(coin, [comment, ...(boards.get(coin) || [])]);
  send(res, 201, { comment });
}

http.createServer((req, res) => {
  const url = new URL(req.url, "http://localhost");
  const match = url.pathname.match(/^\/yahoo\/v8\/finance\/chart\/([^/]+)$/);
  if (req.method === "GET" && match) return chart(res, decodeURIComponent(match[1]));
  if (url.pathname === "/api/comments") return comments(req, res, url);
  send(res, 404, { error: "Not found" });
}).listen(port, "127.0.0.1", () => console.log(`feed and board on 127.0.0.1:${port}`));
