// A plain stand-in for the server that commands the screens, for trying the app on this machine.
// It keeps one account and its tokens in memory, answers the app's HTTP calls, and sends each JSON
// line typed on its standard input to every screen connected over the WebSocket.
// Settings (environment): PORT, STUB_EMAIL, STUB_PASSWORD, STREAM_URL, CONTENT_TYPE,
// VERSION_CODE, VERSION_NAME, APK_FILE, MEDIA_DIR.
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const readline = require('readline');
const { WebSocketServer } = require('ws');

const env = process.env;
const port = Number(env.PORT || 8080);
const account = { email: env.STUB_EMAIL || 'admin@example.com', password: env.STUB_PASSWORD || 'secret1' };
const mediaDir = path.resolve(env.MEDIA_DIR || path.join(__dirname, 'media'));
const tokens = new Set();

function send(res, status, body, type = 'application/json') {
  res.writeHead(status, { 'Content-Type': type });
  res.end(typeof body === 'string' || Buffer.isBuffer(body) ? body : JSON.stringify(body));
}

function sendFile(res, file) {
  fs.readFile(file, (err, data) => err ? send(res, 404, { error: 'not found' }) : send(res, 200, data, 'application/octet-stream'));
}

function authorized(req) {
  const header = req.headers.authorization || '';
  return header.startsWith('Bearer ') && tokens.has(header.slice(7));
}

function readJson(req) {
  return new Promise((resolve) => {
    let text = '';
    req.on('data', (chunk) => { text += chunk; });
    req.on('end', () => { try { resolve(JSON.parse(text || '{}')); } catch (e) { resolve({}); } });
  });
}

const server = http.createServer(async (req, res) => {
  const url = new URL(req.url, 'http://localhost');
  const route = `${req.method} ${url.pathname}`;
  if (route === 'POST /api/auth/login') {
    const body = await readJson(req);
    if (body.email !== account.email || body.password !== account.password) return send(res, 401, { error: 'invalid credentials' });
    const token = crypto.randomBytes(16).toString('hex');
    tokens.add(token);
    return send(res, 200, { token, role: 'device' });
  }
  if (req.method === 'GET' && url.pathname.startsWith('/media/')) {
    const file = path.join(mediaDir, decodeURIComponent(url.pathname.slice('/media/'.length)));
    return file.startsWith(mediaDir + path.sep) ? sendFile(res, file) : send(res, 404, { error: 'not found' });
  }
  if (!authorized(req)) return send(res, 401, { error: 'unauthorized' });
  if (route === 'POST /api/devices/register') {
    const body = await readJson(req);
    return send(res, 200, { deviceId: body.deviceId, streamUrl: env.STREAM_URL || '', contentType: env.CONTENT_TYPE || 'video' });
  }
  const heartbeat = url.pathname.match(/^\/api\/devices\/([^/]+)\/heartbeat$/);
  if (req.method === 'POST' && heartbeat) {
    console.log(`heartbeat from ${decodeURIComponent(heartbeat[1])}`);
    return send(res, 200, '');
  }
  if (route === 'GET /api/app/version') {
    return send(res, 200, { versionCode: Number(env.VERSION_CODE || 5), versionName: env.VERSION_NAME || '1.5' });
  }
  if (route === 'GET /api/app/download' && env.APK_FILE) return sendFile(res, env.APK_FILE);
  send(res, 404, { error: 'not found' });
});

const screens = new WebSocketServer({ noServer: true });
server.on('upgrade', (req, socket, head) => {
  const url = new URL(req.url, 'http://localhost');
  if (url.pathname !== '/' || !tokens.has(url.searchParams.get('token'))) {
    socket.end('HTTP/1.1 401 Unauthorized\r\n\r\n');
    return;
  }
  screens.handleUpgrade(req, socket, head, (ws) => {
    const id = url.searchParams.get('deviceId');
    console.log(`screen ${id} connected`);
    ws.on('close', () => console.log(`screen ${id} left`));
  });
});

readline.createInterface({ input: process.stdin }).on('line', (line) => {
  if (!line.trim()) return;
  try { JSON.parse(line); } catch (e) { return console.log(`not JSON: ${e.message}`); }
  let sent = 0;
  screens.clients.forEach((ws) => { ws.send(line); sent += 1; });
  console.log(`sent to ${sent} screen(s)`);
});

server.listen(port, '127.0.0.1', () => console.log(`server stand-in on http://127.0.0.1:${port}`));
