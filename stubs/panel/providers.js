// Stand-in for the outside providers: an Xtream Codes server (player_api.php and the /live, /movie and
// /series stream paths the app builds), an M3U playlist host with its XMLTV guide, plain stream files and
// artwork. It answers from data/provider.json and data/playlist.m3u; guide times are laid around now.
'use strict';
const fs = require('node:fs');
const path = require('node:path');
const zlib = require('node:zlib');

module.exports = function providers(origin) {
  const data = JSON.parse(fs.readFileSync(path.join(__dirname, 'data', 'provider.json'), 'utf8'));
  const playlist = fs.readFileSync(path.join(__dirname, 'data', 'playlist.m3u'), 'utf8').replaceAll('{providers}', origin);
  const png = placeholderPng();
  const wavs = new Map();
  const segmentSeconds = 6;

  const send = (res, status, type, body) => {
    res.writeHead(status, { 'Content-Type': type });
    res.end(body);
  };
  const json = (res, value) => send(res, 200, 'application/json; charset=utf-8', JSON.stringify(value));
  const account = (user, pass) => data.accounts.find((a) => a.username === user && a.password === pass);
  const flag = (value) => (value ? '1' : '0');
  const now = () => Math.floor(Date.now() / 1000);
  const icon = (name) => (name ? `${origin}/img/${name}.png` : '');

  // Hour slots from two hours ago to a day ahead; the title of a slot depends only on its hour.
  function programmes(channel) {
    const titles = data.guide[channel];
    if (!titles) return [];
    const first = Math.floor(now() / 3600) - 2;
    return Array.from({ length: 26 }, (_, i) => ({ ...titles[(first + i) % titles.length], start: (first + i) * 3600, stop: (first + i + 1) * 3600 }));
  }

  const providerDate = (seconds) => new Date(seconds * 1000).toISOString().slice(0, 19).replace('T', ' ');
  const xmlDate = (seconds) => `${new Date(seconds * 1000).toISOString().slice(0, 19).replace(/[-T:]/g, '')} +0000`;
  const xml = (text) => String(text).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/"/g, '&quot;');
  const base64 = (text) => Buffer.from(text, 'utf8').toString('base64');

  function xmltv() {
    const channels = Object.keys(data.guide);
    const lines = ['<?xml version="1.0" encoding="UTF-8"?>', '<tv generator-info-name="rsxtream-stand-in">'];
    for (const id of channels) lines.push(`  <channel id="${xml(id)}"><display-name>${xml(id)}</display-name></channel>`);
    for (const id of channels) {
      for (const p of programmes(id)) {
        lines.push(`  <programme start="${xmlDate(p.start)}" stop="${xmlDate(p.stop)}" channel="${xml(id)}"><title lang="tr">${xml(p.title)}</title><desc lang="tr">${xml(p.desc)}</desc></programme>`);
      }
    }
    lines.push('</tv>');
    return lines.join('\n');
  }

  function playerApi(res, q) {
    const user = account(q.get('username'), q.get('password'));
    const action = q.get('action');
    if (!user) return action ? send(res, 401, 'text/plain', 'Unauthorized') : json(res, { user_info: { auth: 0 } });
    const categories = (list) => list.map((c) => ({ category_id: c.id, category_name: c.name, parent_id: 0, is_adult: flag(c.adult) }));
    const adult = (item, list) => flag(item.adult || list.find((c) => c.id === item.category)?.adult);
    switch (action) {
      case null: {
        const host = new URL(origin);
        return json(res, {
          user_info: {
            username: user.username, password: user.password, message: '', auth: 1, status: user.status,
            exp_date: String(now() + user.expDays * 86400), is_trial: '0', active_cons: '0',
            created_at: String(now() - 86400 * 100), max_connections: String(user.maxConnections), allowed_output_formats: ['m3u8', 'ts'],
          },
          server_info: { url: host.hostname, port: host.port, server_protocol: 'http', timezone: 'UTC', timestamp_now: now(), time_now: providerDate(now()) },
        });
      }
      case 'get_live_categories': return json(res, categories(data.live.categories));
      case 'get_live_streams':
        return json(res, data.live.streams.map((s, i) => ({
          num: i + 1, name: s.name, stream_type: 'live', stream_id: Number(s.id), stream_icon: icon(s.icon), epg_channel_id: s.epg ?? null,
          added: String(now() - 86400), is_adult: adult(s, data.live.categories), category_id: s.category, custom_sid: '', tv_archive: 0, direct_source: '', tv_archive_duration: 0,
        })));
      case 'get_vod_categories': return json(res, categories(data.vod.categories));
      case 'get_vod_streams':
        return json(res, data.vod.streams.map((m, i) => ({
          num: i + 1, name: m.name, stream_type: 'movie', stream_id: Number(m.id), stream_icon: icon(`movie-${m.id}`), rating: m.rating,
          added: String(now() - 86400), is_adult: adult(m, data.vod.categories), category_id: m.category, container_extension: m.extension, custom_sid: '', direct_source: '', plot: m.plot,
        })));
      case 'get_series_categories': return json(res, categories(data.series.categories));
      case 'get_series':
        return json(res, data.series.shows.map((s, i) => ({
          num: i + 1, name: s.name, series_id: Number(s.id), cover: icon(`series-${s.id}`), plot: s.plot, cast: '', director: '',
          genre: data.series.categories.find((c) => c.id === s.category)?.name ?? '', releaseDate: '2024-01-01', last_modified: String(now() - 86400), rating: '7', category_id: s.category,
        })));
      case 'get_series_info': {
        const show = data.series.shows.find((s) => s.id === q.get('series_id'));
        if (!show) return json(res, []);
        const episodes = {};
        for (const [season, list] of Object.entries(show.seasons)) {
          episodes[season] = list.map((e) => ({
            id: e.id, episode_num: e.num, title: e.title, container_extension: 'mp4', season: Number(season),
            info: { duration_secs: data.episodeSeconds }, added: String(now() - 86400), direct_source: '',
          }));
        }
        return json(res, {
          seasons: Object.entries(show.seasons).map(([season, list]) => ({ season_number: Number(season), name: `Sezon ${season}`, episode_count: list.length })),
          info: { name: show.name, cover: icon(`series-${show.id}`), plot: show.plot, category_id: show.category },
          episodes,
        });
      }
      case 'get_short_epg': {
        const stream = data.live.streams.find((s) => s.id === q.get('stream_id'));
        const limit = Number(q.get('limit') ?? 4);
        const listings = programmes(stream?.epg).filter((p) => p.stop > now()).slice(0, limit).map((p, i) => ({
          id: String(p.start), epg_id: String(i + 1), title: base64(p.title), lang: 'tr', start: providerDate(p.start), end: providerDate(p.stop),
          description: base64(p.desc), channel_id: stream.epg, start_timestamp: String(p.start), stop_timestamp: String(p.stop),
        }));
        return json(res, { epg_listings: listings });
      }
      default: return json(res, []);
    }
  }

  // Silence as 8 kHz 8-bit mono WAV, which any player sniffs whatever the file's extension.
  function wav(seconds) {
    if (!wavs.has(seconds)) {
      const samples = 8000 * seconds;
      const header = Buffer.alloc(44);
      header.write('RIFF', 0); header.writeUInt32LE(36 + samples, 4); header.write('WAVEfmt ', 8);
      header.writeUInt32LE(16, 16); header.writeUInt16LE(1, 20); header.writeUInt16LE(1, 22);
      header.writeUInt32LE(8000, 24); header.writeUInt32LE(8000, 28); header.writeUInt16LE(1, 32); header.writeUInt16LE(8, 34);
      header.write('data', 36); header.writeUInt32LE(samples, 40);
      wavs.set(seconds, Buffer.concat([header, Buffer.alloc(samples, 128)]));
    }
    return wavs.get(seconds);
  }

  // An HLS media playlist whose segments are silent ADTS AAC frames (44.1 kHz stereo, 1024 samples each).
  function hls(res, name, seconds) {
    const count = Math.ceil(seconds / segmentSeconds);
    const lines = ['#EXTM3U', '#EXT-X-VERSION:3', `#EXT-X-TARGETDURATION:${segmentSeconds}`, '#EXT-X-MEDIA-SEQUENCE:0'];
    for (let i = 0; i < count; i++) lines.push(`#EXTINF:${segmentSeconds}.0,`, `${name}/seg-${i}.aac`);
    lines.push('#EXT-X-ENDLIST');
    send(res, 200, 'application/vnd.apple.mpegurl', lines.join('\n') + '\n');
  }
  const silentFrame = Buffer.from('fff15080021ffc210049900219002380', 'hex');
  const segment = (res) => send(res, 200, 'audio/aac', Buffer.concat(Array(Math.ceil(segmentSeconds * 44100 / 1024)).fill(silentFrame)));

  // One stream file: a playlist for .m3u8, its segments, or a WAV for any other extension.
  function stream(res, item, file, seconds) {
    const m = /^([A-Za-z0-9_-]+)(?:\.([a-z0-9]+)|\/seg-\d+\.aac)$/.exec(file);
    if (!item || !m || item.broken || (m[2] === 'm3u8' && item.brokenHls)) return send(res, 404, 'text/plain', 'Not found');
    if (m[2] === 'm3u8') return hls(res, m[1], seconds);
    if (!m[2]) return segment(res);
    return send(res, 200, 'audio/wav', wav(seconds));
  }

  return function handle(req, res, url) {
    const p = url.pathname;
    if (p === '/player_api.php') return playerApi(res, url.searchParams), true;
    if (p === '/m3u/playlist.m3u') return send(res, 200, 'audio/x-mpegurl; charset=utf-8', playlist), true;
    if (p === '/m3u/guide.xml') return send(res, 200, 'application/xml; charset=utf-8', xmltv()), true;
    if (/^\/img\/[A-Za-z0-9_-]+\.png$/.test(p)) return send(res, 200, 'image/png', png), true;
    const named = /^\/stream\/((\w+).*)$/.exec(p);
    if (named) return stream(res, { id: named[2] }, named[1], data.liveSeconds), true;
    const xtream = /^\/(live|movie|series)\/([^/]+)\/([^/]+)\/((\d+).*)$/.exec(p);
    if (!xtream) return false;
    const [, kind, user, pass, file, id] = xtream;
    if (!account(decodeURIComponent(user), decodeURIComponent(pass))) return send(res, 401, 'text/plain', 'Unauthorized'), true;
    if (kind === 'live') stream(res, data.live.streams.find((s) => s.id === id), file, data.liveSeconds);
    else if (kind === 'movie') {
      const movie = data.vod.streams.find((m) => m.id === id);
      stream(res, movie, file, movie?.seconds);
    } else {
      const episode = data.series.shows.flatMap((s) => Object.values(s.seasons).flat()).find((e) => e.id === id);
      stream(res, episode, file, data.episodeSeconds);
    }
    return true;
  };
};

// A 16x16 grey PNG for every artwork URL.
function placeholderPng() {
  const chunk = (type, body) => {
    const length = Buffer.alloc(4);
    length.writeUInt32BE(body.length);
    const crc = Buffer.alloc(4);
    crc.writeUInt32BE(zlib.crc32(Buffer.concat([Buffer.from(type), body])));
    return Buffer.concat([length, Buffer.from(type), body, crc]);
  };
  const header = Buffer.alloc(13);
  header.writeUInt32BE(16, 0); header.writeUInt32BE(16, 4); header[8] = 8; header[9] = 0;
  const rows = Buffer.concat(Array(16).fill(Buffer.from([0, ...Array(16).fill(0x88)])));
  return Buffer.concat([Buffer.from('89504e470d0a1a0a', 'hex'), chunk('IHDR', header), chunk('IDAT', zlib.deflateSync(rows)), chunk('IEND', Buffer.alloc(0))]);
}
