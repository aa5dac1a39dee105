// Starts the stand-ins on loopback: the panel (device API, its socket.io namespace /devices and the
// /stub/ control calls, panel.js) and the providers (Xtream, M3U, XMLTV and stream files,
// providers.js) on one HTTP origin, and an HTTPS origin (certificate made here with openssl) for the
// update APK, which the app downloads over HTTPS only.
// Usage: node server.js [port] [--exit-with-stdin]. Prints one JSON line:
// {"origin", "tlsOrigin", "certificate"}; the app's API origin is "origin".
'use strict';
const { execFileSync } = require('node:child_process');
const fs = require('node:fs');
const http = require('node:http');
const https = require('node:https');
const os = require('node:os');
const path = require('node:path');
const { Server } = require('socket.io');
const panel = require('./panel');
const providers = require('./providers');

const port = Number(process.argv.slice(2).find((a) => /^\d+$/.test(a)) ?? 0);
const host = '127.0.0.1';

const dir = fs.mkdtempSync(path.join(os.tmpdir(), 'rsxtream-stand-in-'));
const certificate = path.join(dir, 'cert.pem');
const key = path.join(dir, 'key.pem');
execFileSync('openssl', ['req', '-x509', '-newkey', 'ec', '-pkeyopt', 'ec_paramgen_curve:prime256v1', '-nodes', '-days', '30',
  '-subj', '/CN=localhost', '-addext', `subjectAltName=IP:${host},DNS:localhost`, '-keyout', key, '-out', certificate], { stdio: 'ignore' });

let api;
let files;
const plain = http.createServer((req, res) => route(req, res));
const secure = https.createServer({ key: fs.readFileSync(key), cert: fs.readFileSync(certificate) }, (req, res) => route(req, res));
const io = new Server(plain, { transports: ['websocket', 'polling'] });

function route(req, res) {
  const chunks = [];
  req.on('data', (chunk) => chunks.push(chunk));
  req.on('end', () => {
    const url = new URL(req.url, `http://${req.headers.host}`);
    res.on('finish', () => process.stderr.write(`${new Date().toISOString()} ${req.method} ${url.pathname}${url.search} ${res.statusCode}\n`));
    const reply = (result) => {
      res.writeHead(result.status, { 'Content-Type': 'application/json; charset=utf-8' });
      res.end(JSON.stringify(result.body));
    };
    let body = {};
    try {
      if (chunks.length) body = JSON.parse(Buffer.concat(chunks).toString('utf8'));
    } catch {
      return reply({ status: 400, body: { error: 'Malformed JSON', code: 'VALIDATION_ERROR' } });
    }
    if (url.pathname.startsWith('/stub/')) return reply(api.control(req, url.pathname.slice('/stub/'.length), body));
    if (url.pathname.startsWith('/api/v1/')) {
      const forced = api.failure(url.pathname);
      if (forced === 'down') return req.socket.destroy();
      return reply(forced ?? api.device(req, url.pathname.slice('/api/v1/'.length), body, url) ?? { status: 404, body: { error: 'Not found', code: 'NOT_FOUND' } });
    }
    if (url.pathname === api.apkPath) {
      res.writeHead(200, { 'Content-Type': 'application/vnd.android.package-archive', 'Content-Length': api.apk.length });
      return res.end(api.apk);
    }
    if (!files(req, res, url)) reply({ status: 404, body: { error: 'Not found' } });
  });
}

// The realtime signal: a device's sockets join its room, and a queued command or message emits there.
io.of('/devices').use((socket, next) => {
  const device = api.socketDevice(socket.handshake.auth?.token);
  if (!device) return next(new Error('unauthorized'));
  socket.join(device);
  process.stderr.write(`${new Date().toISOString()} socket.io /devices device ${device} connected\n`);
  next();
});

plain.listen(port, host, () => {
  const origin = `http://${host}:${plain.address().port}`;
  secure.listen(0, host, () => {
    const tlsOrigin = `https://${host}:${secure.address().port}`;
    files = providers(origin);
    api = panel({ providers: origin, tlsOrigin, signal: (device) => io.of('/devices').to(device).emit('commands:available') });
    process.stdout.write(`${JSON.stringify({ origin, tlsOrigin, certificate })}\n`);
  });
});

const stop = () => {
  fs.rmSync(dir, { recursive: true, force: true });
  process.exit(0);
};
process.on('SIGTERM', stop);
process.on('SIGINT', stop);
if (process.argv.includes('--exit-with-stdin')) {
  process.stdin.on('end', stop);
  process.stdin.resume();
}
