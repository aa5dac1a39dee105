// Stand-in for the panel, the maker's device API (/api/v1/device/... and /api/v1/app/version), which
// activates devices and commands them. It keeps in memory, seeded from data/panel.json: customers and
// their 8-digit codes, devices, registrations, sessions, commands, messages, error reports and
// heartbeats. It checks each device proof against the public key the device sent, signs offline leases
// with its own Ed25519 key (served at lease-key) and offers an update APK. The /stub/... control calls
// let tests queue commands and messages, claim registrations and make the panel fail.
'use strict';
const crypto = require('node:crypto');
const fs = require('node:fs');
const path = require('node:path');

module.exports = function panel({ providers, tlsOrigin, signal }) {
  const seed = JSON.parse(fs.readFileSync(path.join(__dirname, 'data', 'panel.json'), 'utf8').replaceAll('{providers}', providers));
  const apk = fs.readFileSync(path.join(__dirname, 'update.apk'));
  const signer = new crypto.X509Certificate(fs.readFileSync(path.join(__dirname, 'update-signer.pem')));
  const leaseKey = crypto.generateKeyPairSync('ed25519');
  const leaseJwk = { ...leaseKey.publicKey.export({ format: 'jwk' }), kid: `stand-in-${crypto.randomBytes(4).toString('hex')}`, alg: 'EdDSA', use: 'sig' };
  let state;

  const iso = (ms) => new Date(ms).toISOString();
  const token = () => crypto.randomBytes(32).toString('base64url');
  const sha256 = (value) => crypto.createHash('sha256').update(value).digest('hex');
  const fail = (status, code, error = code) => ({ status, body: { error, code } });

  function reset() {
    const now = Date.now();
    const days = (n) => now + n * 86400000;
    state = {
      customers: seed.customers.map((c) => ({
        ...c,
        subscription: { ...c.subscription, panelExpiresAt: days(c.subscription.panelDays), providerExpiresAt: c.subscription.providerDays == null ? null : days(c.subscription.providerDays) },
        messages: c.messages.map((m) => ({ id: crypto.randomUUID(), title: m.title, message: m.message, sentAt: Date.now(), expiresAt: days(m.days), deliveredAt: null, readAt: null })),
      })),
      devices: seed.customers.flatMap((c) => (c.devices ?? []).map((d) => ({ ...d, id: crypto.randomUUID(), customerId: c.id, publicKey: null, status: 'ACTIVE' }))),
      registrations: [],
      sessions: [],
      commands: [],
      errorReports: [],
      heartbeats: [],
      accessSeconds: seed.accessSeconds,
      leaseSeconds: seed.leaseSeconds,
      failure: { mode: 'ok', only: null },
      version: { mode: 'none', badChecksum: false },
    };
  }
  reset();

  const customerByCode = (code) => state.customers.find((c) => c.code === code);
  const customer = (id) => state.customers.find((c) => c.id === id);

  // The proof signs "rsxtream-device-v1\n<purpose>\n<digest>\n<timestamp>"; only register signs the value itself.
  function proven(publicKey, purpose, value, timestamp, signature) {
    if (typeof timestamp !== 'number' || Math.abs(Date.now() / 1000 - timestamp) > 300) return false;
    try {
      const key = crypto.createPublicKey({ key: { kty: 'OKP', crv: 'Ed25519', x: publicKey }, format: 'jwk' });
      const digest = purpose === 'register' ? value : sha256(value);
      return crypto.verify(null, Buffer.from(`rsxtream-device-v1\n${purpose}\n${digest}\n${timestamp}`), key, Buffer.from(signature, 'base64url'));
    } catch {
      return false;
    }
  }

  function newSession(device) {
    const session = { deviceId: device.id, accessToken: token(), refreshToken: token(), accessExpiresAt: Date.now() + state.accessSeconds * 1000 };
    state.sessions.push(session);
    return { deviceId: device.id, accessToken: session.accessToken, refreshToken: session.refreshToken, expiresIn: state.accessSeconds };
  }

  // A device joins a customer unless its installation is linked elsewhere or the customer's devices are at the limit.
  function link(owner, identity) {
    const existing = state.devices.find((d) => d.installationId === identity.installationId && d.status === 'ACTIVE');
    if (existing && (existing.customerId !== owner.id || existing.publicKey !== identity.publicKey)) return fail(409, 'INSTALLATION_ALREADY_LINKED');
    if (existing) {
      state.sessions = state.sessions.filter((s) => s.deviceId !== existing.id);
      return { device: existing };
    }
    if (state.devices.filter((d) => d.customerId === owner.id && d.status === 'ACTIVE').length >= owner.maxDevices) return fail(409, 'DEVICE_LIMIT_REACHED');
    const { installationId, publicKey, model, os, appVersion } = identity;
    const device = { id: crypto.randomUUID(), customerId: owner.id, installationId, publicKey, model, os, appVersion, status: 'ACTIVE' };
    state.devices.push(device);
    return { device };
  }

  function authorized(req) {
    const bearer = /^Bearer (.+)$/.exec(req.headers.authorization ?? '')?.[1];
    const session = state.sessions.find((s) => s.accessToken === bearer);
    if (!session || session.accessExpiresAt <= Date.now()) return fail(401, 'TOKEN_INVALID');
    const device = state.devices.find((d) => d.id === session.deviceId);
    if (device.status !== 'ACTIVE') return fail(401, 'DEVICE_REVOKED');
    return { device, owner: customer(device.customerId) };
  }

  function lease(device, owner, now) {
    const iat = Math.floor(now / 1000);
    const exp = iat + state.leaseSeconds;
    const part = (value) => Buffer.from(JSON.stringify(value)).toString('base64url');
    const signed = `${part({ alg: 'EdDSA', typ: 'rsxtream-lease+jwt', kid: leaseJwk.kid })}.${part({
      iss: 'rsxtream-api', aud: 'rsxtream-device-offline', sub: owner.id, deviceId: device.id, revision: owner.revision, iat, nbf: iat, exp,
    })}`;
    return { token: `${signed}.${crypto.sign(null, Buffer.from(signed), leaseKey.privateKey).toString('base64url')}`, expiresAt: iso(exp * 1000) };
  }

  const openCommands = (device) => state.commands.filter((c) => c.deviceId === device.id && ['QUEUED', 'DELIVERED', 'RUNNING'].includes(c.state));
  const wire = (c) => ({ id: c.id, type: c.type, state: c.state, expiresAt: iso(c.expiresAt), executionId: c.executionId, payload: c.payload });
  const inbox = (owner) => owner.messages.filter((m) => m.expiresAt > Date.now());
  const message = (m) => ({ ...m, expiresAt: iso(m.expiresAt), deliveredAt: m.deliveredAt && iso(m.deliveredAt), readAt: m.readAt && iso(m.readAt) });

  function version(current) {
    const release = seed.release;
    if (state.version.mode === 'none') return { latest: null, updateAvailable: false, updateRequired: false };
    const minimumCode = state.version.mode === 'required' ? release.versionCode : 1;
    return {
      latest: {
        ...release,
        url: `${tlsOrigin}/apk/rsxtream-${release.versionCode}.apk`,
        sha256: sha256(state.version.badChecksum ? Buffer.concat([apk, Buffer.from('x')]) : apk),
        signerSha256: sha256(signer.raw),
        minimumCode,
      },
      updateAvailable: release.versionCode > current,
      updateRequired: current < minimumCode,
    };
  }

  // The device API. Returns { status, body } for the request, or null when the path is not one of it.
  function device(req, route, body, url) {
    const post = req.method === 'POST';
    if (route === 'app/version' && !post) return { status: 200, body: version(Number(url.searchParams.get('current'))) };
    if (route === 'device/lease-key' && !post) return { status: 200, body: { keys: [leaseJwk] } };

    if (route === 'device/register' && post) {
      if (!proven(body.publicKey, 'register', body.installationId, body.timestamp, body.signature)) return fail(401, 'DEVICE_UNAUTHORIZED');
      if (state.devices.some((d) => d.installationId === body.installationId && d.status === 'ACTIVE')) return fail(409, 'INSTALLATION_ALREADY_LINKED');
      const registration = {
        code: crypto.randomBytes(4).toString('hex').toUpperCase(), registrationToken: token(), expiresAt: Date.now() + seed.registrationSeconds * 1000,
        identity: body, customerId: null,
      };
      state.registrations.push(registration);
      return { status: 201, body: { code: registration.code, registrationToken: registration.registrationToken, expiresAt: iso(registration.expiresAt), pollIntervalSeconds: 5 } };
    }
    if (route === 'device/activation/status' && post) {
      const registration = state.registrations.find((r) => r.registrationToken === body.registrationToken && r.expiresAt > Date.now());
      if (!registration) return fail(401, 'REGISTRATION_INVALID');
      if (!proven(registration.identity.publicKey, 'claim', body.registrationToken, body.timestamp, body.signature)) return fail(401, 'DEVICE_UNAUTHORIZED');
      if (!registration.customerId) return { status: 200, body: { state: 'PENDING', expiresAt: iso(registration.expiresAt) } };
      const linked = link(customer(registration.customerId), registration.identity);
      if (!linked.device) return linked;
      state.registrations = state.registrations.filter((r) => r !== registration);
      return { status: 200, body: { state: 'ACTIVE', ...newSession(linked.device) } };
    }
    if (route === 'device/activate' && post) {
      if (!/^\d{8}$/.test(body.code ?? '')) return fail(400, 'VALIDATION_ERROR');
      if (!proven(body.publicKey, 'activate', `${body.installationId}.${body.code}`, body.timestamp, body.signature)) return fail(401, 'DEVICE_UNAUTHORIZED');
      const owner = customerByCode(body.code);
      if (!owner) return fail(404, 'CUSTOMER_CODE_INVALID');
      if (owner.status !== 'ACTIVE') return fail(403, 'CUSTOMER_INACTIVE');
      const linked = link(owner, body);
      return linked.device ? { status: 200, body: newSession(linked.device) } : linked;
    }
    if (route === 'device/refresh' && post) {
      const session = state.sessions.find((s) => s.refreshToken === body.refreshToken);
      const known = session && state.devices.find((d) => d.id === session.deviceId && d.status === 'ACTIVE');
      if (!known) return fail(401, 'REFRESH_TOKEN_INVALID');
      if (!proven(known.publicKey, 'refresh', body.refreshToken, body.timestamp, body.signature)) return fail(401, 'DEVICE_UNAUTHORIZED');
      state.sessions = state.sessions.filter((s) => s !== session);
      const { accessToken, refreshToken, expiresIn } = newSession(known);
      return { status: 200, body: { accessToken, refreshToken, expiresIn } };
    }

    if (!route.startsWith('device/')) return null;
    const auth = authorized(req);
    if (!auth.device) return auth;
    const { device: dev, owner } = auth;
    const sub = owner.subscription;
    const now = Date.now();
    switch (`${req.method} ${route.slice('device/'.length)}`) {
      case 'POST activation/confirm': return { status: 200, body: { confirmed: body.code === owner.code } };
      case 'GET config':
        return {
          status: 200,
          body: {
            deviceId: dev.id, customerId: owner.id, revision: owner.revision, status: dev.status, settings: seed.settings, sources: owner.sources,
            serverTime: iso(now), lease: lease(dev, owner, now), subscription: { expiresAt: iso(sub.panelExpiresAt) },
          },
        };
      case 'GET channels': return { status: 200, body: { revision: owner.revision, ...owner.rules } };
      case 'GET subscription':
        return {
          status: 200,
          body: {
            customerId: owner.id, kind: sub.kind, status: sub.status, serverTime: iso(now), panelExpiresAt: iso(sub.panelExpiresAt),
            panelRemainingDays: Math.max(0, Math.ceil((sub.panelExpiresAt - now) / 86400000)), recordedProviderExpiresAt: sub.providerExpiresAt && iso(sub.providerExpiresAt),
          },
        };
      case 'POST heartbeat':
        state.heartbeats.push({ deviceId: dev.id, appliedRevision: body.appliedRevision ?? null, appVersion: body.appVersion ?? null, at: iso(now) });
        return { status: 200, body: { revision: owner.revision } };
      case 'GET commands':
        for (const c of openCommands(dev)) if (c.expiresAt <= now) c.state = 'EXPIRED';
        return { status: 200, body: { items: openCommands(dev).map(wire) } };
      case 'GET notifications': return { status: 200, body: { items: inbox(owner).map(message) } };
      case 'POST error-report':
        if (!state.errorReports.some((e) => e.eventId === body.eventId)) state.errorReports.push({ deviceId: dev.id, eventId: body.eventId, category: body.category, code: body.code, at: iso(now) });
        return { status: 202, body: {} };
    }
    const receipt = /^device\/notifications\/([^/]+)\/(delivered|read)$/.exec(route);
    if (receipt && post) {
      const item = inbox(owner).find((m) => m.id === receipt[1]);
      if (!item) return fail(404, 'NOTIFICATION_NOT_FOUND');
      item.deliveredAt ??= now;
      if (receipt[2] === 'read') item.readAt ??= now;
      return { status: 200, body: {} };
    }
    const step = /^device\/commands\/([^/]+)\/(ack|result)$/.exec(route);
    if (!step || !post) return fail(404, 'NOT_FOUND');
    const command = state.commands.find((c) => c.id === step[1] && c.deviceId === dev.id);
    if (!command) return fail(404, 'COMMAND_NOT_FOUND');
    if (command.expiresAt <= now && command.state !== 'RUNNING') return fail(409, 'COMMAND_EXPIRED');
    if (step[2] === 'ack') {
      command.acks.push({ phase: body.phase, executionId: body.executionId ?? null, at: iso(now) });
      if (body.phase === 'RECEIVED' && ['QUEUED', 'DELIVERED'].includes(command.state)) {
        command.state = 'DELIVERED';
        return { status: 200, body: { state: 'DELIVERED', shouldExecute: false } };
      }
      if (body.phase === 'STARTED' && body.executionId && command.state === 'DELIVERED') {
        Object.assign(command, { state: 'RUNNING', executionId: body.executionId });
        return { status: 200, body: { state: 'RUNNING', shouldExecute: true } };
      }
      if (body.phase === 'STARTED' && command.state === 'RUNNING' && command.executionId === body.executionId) {
        return { status: 200, body: { state: 'RUNNING', shouldExecute: false } };
      }
      return fail(409, 'COMMAND_STATE');
    }
    if (command.state !== 'RUNNING' || command.executionId !== body.executionId || !['SUCCEEDED', 'FAILED'].includes(body.status)) return fail(409, 'COMMAND_STATE');
    Object.assign(command, { state: body.status, result: { status: body.status, errorCode: body.errorCode ?? null, counts: body.counts ?? null, at: iso(now) } });
    // A revoked session ends on the panel too; the device keeps its link and may activate again.
    if (command.type === 'REVOKE_SESSION' && body.status === 'SUCCEEDED') state.sessions = state.sessions.filter((s) => s.deviceId !== dev.id);
    return { status: 200, body: { state: command.state } };
  }

  // Devices a control call is about: the one named, else every device with a session.
  const targets = (body) => state.devices.filter((d) => (body.deviceId ? d.id === body.deviceId : state.sessions.some((s) => s.deviceId === d.id)));

  // The control calls under /stub/ that tests and the start use.
  function control(req, route, body) {
    switch (`${req.method} ${route}`) {
      case 'GET state':
        return {
          status: 200,
          body: {
            devices: state.devices.map(({ id, customerId, installationId, model, status }) => ({ id, customerId, installationId, model, status, sessions: state.sessions.filter((s) => s.deviceId === id).length })),
            registrations: state.registrations.map((r) => ({ code: r.code, expiresAt: iso(r.expiresAt), customerId: r.customerId })),
            commands: state.commands.map((c) => ({ ...wire(c), deviceId: c.deviceId, acks: c.acks, result: c.result })),
            messages: state.customers.flatMap((c) => c.messages.map((m) => ({ ...message(m), customerId: c.id }))),
            errorReports: state.errorReports,
            heartbeats: state.heartbeats,
            failure: state.failure,
            version: state.version,
          },
        };
      case 'POST reset':
        reset();
        return { status: 200, body: {} };
      case 'POST panel':
        state.failure = { mode: String(body.mode ?? 'ok'), code: body.code ?? null, only: body.only ?? null };
        return { status: 200, body: state.failure };
      case 'POST version':
        state.version = { mode: body.mode ?? 'none', badChecksum: Boolean(body.badChecksum) };
        return { status: 200, body: version(Number(body.current ?? 20)) };
      case 'POST lease':
        state.leaseSeconds = body.seconds;
        return { status: 200, body: {} };
      case 'POST tokens':
        if (body.expiresIn) state.accessSeconds = body.expiresIn;
        if (body.expireNow) for (const s of state.sessions) s.accessExpiresAt = 0;
        return { status: 200, body: {} };
      case 'POST revision': {
        const owner = body.customer ? customerByCode(body.customer) : customer(targets(body)[0]?.customerId);
        if (!owner) return fail(404, 'CUSTOMER_NOT_FOUND');
        owner.revision += 1;
        return { status: 200, body: { revision: owner.revision } };
      }
      case 'POST claim': {
        const registration = state.registrations.find((r) => r.code === body.code && r.expiresAt > Date.now());
        const owner = customerByCode(body.customer);
        if (!registration || !owner) return fail(404, 'NOT_FOUND');
        registration.customerId = owner.id;
        return { status: 200, body: { code: registration.code, customerId: owner.id } };
      }
      case 'POST commands': {
        const queued = targets(body).map((d) => ({
          id: crypto.randomUUID(), deviceId: d.id, type: body.type, payload: body.payload ?? null, state: 'QUEUED',
          expiresAt: Date.now() + (body.ttlSeconds ?? 3600) * 1000, executionId: null, acks: [], result: null,
        }));
        state.commands.push(...queued);
        queued.forEach((c) => signal(c.deviceId));
        return { status: 200, body: { items: queued.map((c) => ({ ...wire(c), deviceId: c.deviceId })) } };
      }
      case 'POST messages': {
        const devices = targets(body);
        const added = [...new Set(devices.map((d) => d.customerId))].map((id) => {
          const item = { id: crypto.randomUUID(), title: body.title, message: body.message, sentAt: Date.now(), expiresAt: Date.now() + (body.ttlSeconds ?? 86400) * 1000, deliveredAt: null, readAt: null };
          customer(id).messages.push(item);
          return message(item);
        });
        devices.forEach((d) => signal(d.id));
        return { status: 200, body: { items: added } };
      }
    }
    return fail(404, 'NOT_FOUND');
  }

  // A forced failure for the device API, set by POST /stub/panel; "down" drops the connection.
  function failure(pathname) {
    const { mode, code, only } = state.failure;
    if (mode === 'ok' || (only && !only.some((part) => pathname.includes(part)))) return null;
    if (mode === 'down') return 'down';
    if (mode === 'maintenance') return fail(503, code ?? 'MAINTENANCE');
    const status = mode === '5xx' ? 500 : Number(mode);
    return fail(status, code ?? ({ 401: 'DEVICE_UNAUTHORIZED', 403: 'ACCESS_SUBSCRIPTION_EXPIRED', 429: 'RATE_LIMITED' }[status] ?? 'SERVER_ERROR'));
  }

  // The socket.io handshake: the access token of a live session joins the room of its device.
  function socketDevice(accessToken) {
    if (failure('/socket.io/')) return null;
    const session = state.sessions.find((s) => s.accessToken === accessToken && s.accessExpiresAt > Date.now());
    return session?.deviceId ?? null;
  }

  return { device, control, failure, socketDevice, apk, apkPath: `/apk/rsxtream-${seed.release.versionCode}.apk` };
};
