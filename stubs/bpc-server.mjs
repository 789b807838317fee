// A plain stand-in for a BPC server (an outside program that commands other
// machines), for trying the plugin by hand. It speaks the plugin's websocket
// JSON protocol for real, but runs no replication or backup work itself: it
// only keeps track of which jobs it was told to run and answers accordingly.
//
// Usage:
//   node --experimental-websocket stubs/bpc-server.mjs <ws-url> <serverUUID> [--maintenance] [--modules a,b]
//
// Prints OPEN, RECV <text>, SENT <text>, CLOSE <code>.
// Stdin: "/maintenance on" | "/maintenance off" toggles maintenance mode;
// any other line is sent to the plugin exactly as typed.

import { createInterface } from 'node:readline';
import { randomUUID } from 'node:crypto';

const USAGE = 'usage: node --experimental-websocket stubs/bpc-server.mjs <ws-url> <serverUUID> [--maintenance] [--modules a,b]';

const args = process.argv.slice(2);
const positional = [];
let maintenance = false;
let modules = null;
for (let i = 0; i < args.length; i++) {
  if (args[i] === '--maintenance') maintenance = true;
  else if (args[i] === '--modules') modules = (args[++i] ?? '').split(',').filter((m) => m !== '');
  else positional.push(args[i]);
}
if (positional.length !== 2) {
  console.error(USAGE);
  process.exit(2);
}
if (typeof WebSocket === 'undefined') {
  console.error('no global WebSocket: run node with --experimental-websocket');
  process.exit(2);
}
const [url, serverUUID] = positional;

let master = false;
let opened = false;
let stopping = false;
const runningJobs = new Map(); // jobId -> startedAt (ISO string)
const backupJobs = new Map(); // backupJobId -> { backupJobId, schedule, lastStartedAt }

const now = () => new Date().toISOString();

let ws;
try {
  ws = new WebSocket(url);
} catch (e) {
  console.error(`ERROR cannot connect to ${url}: ${e.message}`);
  process.exit(1);
}

const pending = []; // stdin lines typed before the socket opened

function sendText(text) {
  if (ws.readyState === WebSocket.CONNECTING) {
    pending.push(text);
    return;
  }
  if (ws.readyState !== WebSocket.OPEN) {
    console.error('ERROR not connected, dropped: ' + text);
    return;
  }
  ws.send(text);
  console.log('SENT ' + text);
}

const send = (obj) => sendText(JSON.stringify(obj));

function sendState() {
  send({
    type: 'server_state_info',
    serverStateInfo: { serverUUID, masterServer: master, maintenanceModeEnabled: maintenance },
  });
}

function ack(kind, jobId, transactionId) {
  send({ type: `replication_job_${kind}_acknowledgement`, jobId, serverUUID, transactionId, sendedAt: now() });
}

function handle(msg) {
  switch (msg.type) {
    case 'set_as_master_server': {
      const isMaster = msg.serverUUID === serverUUID;
      if (isMaster !== master) {
        master = isMaster;
        sendState();
      }
      break;
    }
    case 'replication_job_start_action':
      if (msg.serverUUID === serverUUID) {
        if (!runningJobs.has(msg.jobId)) runningJobs.set(msg.jobId, now());
        ack('start', msg.jobId, msg.transactionId);
      }
      break;
    case 'replication_job_stop_action':
      if (msg.serverUUID === serverUUID) {
        runningJobs.delete(msg.jobId);
        ack('stop', msg.jobId, msg.transactionId);
      }
      break;
    case 'replication_job_forced_start': {
      const id = msg.forcedStartAction?.replicationJobId;
      if (runningJobs.has(id)) ack('forced_start', id, randomUUID());
      break;
    }
    case 'replication_job_restart': {
      const id = msg.restartAction?.replicationJobId;
      if (runningJobs.has(id)) ack('restart', id, randomUUID());
      break;
    }
    case 'replication_job_stats_request':
      send({
        type: 'replication_job_stats_response',
        communicationId: msg.communicationId,
        replicationJobStats: {
          serverUUID,
          replicationJobs: [...runningJobs].map(([id, startedAt]) => ({ id, running: true, startedAt })),
        },
      });
      break;
    case 'backup_job_schedule': {
      const scheduleAction = msg.backupJobScheduleAction ?? {};
      const old = backupJobs.get(scheduleAction.backupJobId);
      backupJobs.set(scheduleAction.backupJobId, {
        backupJobId: scheduleAction.backupJobId,
        schedule: scheduleAction.schedule ?? null,
        lastStartedAt: old ? old.lastStartedAt : null,
      });
      break;
    }
    case 'backup_job_start': {
      const id = msg.backupJobStartAction?.backupJobId;
      const job = backupJobs.get(id) ?? { backupJobId: id, schedule: null, lastStartedAt: null };
      job.lastStartedAt = now();
      backupJobs.set(id, job);
      break;
    }
    case 'backup_job_delete':
      backupJobs.delete(msg.backupJobDeleteAction?.backupJobId);
      break;
    case 'backup_job_infos_request':
      send({
        type: 'backup_job_infos_response',
        communicationId: msg.communicationId,
        backupJobInfos: { serverUUID, entries: [...backupJobs.values()] },
      });
      break;
    default:
      // index_created, index_deleted, index_operation, lookup join and
      // tailsync messages, broadcasts: printed only.
      break;
  }
}

ws.addEventListener('open', () => {
  opened = true;
  console.log('OPEN');
  sendState();
  if (modules) send({ type: 'server_loaded_modules', serverLoadedModules: modules });
  pending.splice(0).forEach(sendText);
});

ws.addEventListener('message', (ev) => {
  const text = typeof ev.data === 'string' ? ev.data : Buffer.from(ev.data).toString('utf8');
  console.log('RECV ' + text);
  let msg;
  try {
    msg = JSON.parse(text);
  } catch {
    return; // plain text: printed only
  }
  if (msg && typeof msg === 'object' && typeof msg.type === 'string') handle(msg);
});

ws.addEventListener('error', (ev) => {
  const detail = ev.error?.cause?.message ?? ev.error?.message ?? ev.message ?? 'websocket error';
  console.error(`ERROR ${url}: ${detail}`);
  if (!opened && !stopping) process.exit(1);
});

ws.addEventListener('close', (ev) => {
  console.log(`CLOSE ${ev.code}`);
  process.exit(opened || stopping ? 0 : 1);
});

// Stdin: keep running after it ends (so it can run with </dev/null).
createInterface({ input: process.stdin }).on('line', (line) => {
  const m = /^\/maintenance (on|off)$/.exec(line);
  if (m) {
    const wanted = m[1] === 'on';
    if (wanted !== maintenance) {
      maintenance = wanted;
      if (opened) sendState(); // before open, the state sent on open includes it
    }
  } else {
    sendText(line);
  }
});

function shutdown() {
  stopping = true;
  if (ws.readyState === WebSocket.OPEN || ws.readyState === WebSocket.CONNECTING) {
    ws.close(1000);
    setTimeout(() => process.exit(0), 2000).unref();
  } else {
    process.exit(0);
  }
}
process.on('SIGINT', shutdown);
process.on('SIGTERM', shutdown);
