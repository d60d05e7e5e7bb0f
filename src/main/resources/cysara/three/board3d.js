// The 3D board view's page script: builds the board from window.CYSARA_LAYOUT (board units, x/y
// the top-left corner of each part, as the 2D canvas reads them), lights its parts from the state
// the plug-in pushes through window.cysaraState, and relays presses on keys and switches back as
// cysaraPress("<id>:<down 1/0>:<latch 1/0>").
import * as THREE from 'three';
import { OrbitControls } from './OrbitControls.js';
import { RoomEnvironment } from './RoomEnvironment.js';

const layout = window.CYSARA_LAYOUT;
const W = layout.width;
const H = layout.height;
const SPAN = Math.max(W, H);
const THICK = 1.6;

const renderer = new THREE.WebGLRenderer({ antialias: true });
renderer.setPixelRatio(window.devicePixelRatio);
renderer.setSize(window.innerWidth, window.innerHeight);
document.body.appendChild(renderer.domElement);

const scene = new THREE.Scene();
scene.background = new THREE.Color(window.CYSARA_BACKGROUND || '#ffffff');
scene.environment = new THREE.PMREMGenerator(renderer).fromScene(new RoomEnvironment(), 0.04).texture;
const sun = new THREE.DirectionalLight(0xffffff, 1.2);
sun.position.set(-SPAN, SPAN * 2, SPAN);
scene.add(sun);

const camera = new THREE.PerspectiveCamera(40, window.innerWidth / window.innerHeight, 0.1, SPAN * 20);
const controls = new OrbitControls(camera, renderer.domElement);
controls.enableDamping = true;

function iso() { camera.position.set(0, SPAN * 0.85, SPAN * 0.95); controls.target.set(0, 0, 0); controls.update(); }
function top() { camera.position.set(0, SPAN * 1.45, 0.001); controls.target.set(0, 0, 0); controls.update(); }
document.getElementById('iso').addEventListener('click', iso);
document.getElementById('top').addEventListener('click', top);
iso();

const mat = (color, extra = {}) => new THREE.MeshStandardMaterial({ color, roughness: 0.6, metalness: 0.1, ...extra });
const GOLD = mat(0xc9a227, { metalness: 0.8, roughness: 0.3 });

/** A box of size w x h (board units) and height d, its top-left corner at board (x, y), lying on the board. */
function box(x, y, w, h, d, material, lift = 0) {
  const m = new THREE.Mesh(new THREE.BoxGeometry(w, d, h), material);
  m.position.set(x + w / 2 - W / 2, THICK / 2 + lift + d / 2, y + h / 2 - H / 2);
  return m;
}

// The board, its holes and chip outlines.
scene.add(box(0, 0, W, H, THICK, mat(0x1e5e3b), -THICK));
for (const hole of layout.holes || []) {
  const r = hole[2] || 1.6;
  const ring = new THREE.Mesh(new THREE.RingGeometry(r, r + 0.7, 32), GOLD);
  ring.rotation.x = -Math.PI / 2;
  ring.position.set(hole[0] - W / 2, THICK / 2 + 0.01, hole[1] - H / 2);
  scene.add(ring);
  const pit = new THREE.Mesh(new THREE.CircleGeometry(r, 32), new THREE.MeshBasicMaterial({ color: scene.background }));
  pit.rotation.x = -Math.PI / 2;
  pit.position.set(hole[0] - W / 2, THICK / 2 + 0.02, hole[1] - H / 2);
  scene.add(pit);
}
for (const o of layout.outlines || []) scene.add(box(o.x, o.y, o.w, o.h, 1.2, mat(0x2a2a2a)));

const DEFAULT = { led: [3, 2], key: [6, 6], switch: [5, 8], beep: [8, 8], clock: [6, 4], seg7: [30, 14] };
function size(c) {
  const n = Math.max(1, (c.pins || []).length);
  const vertical = (c.orientation || '').toLowerCase().startsWith('v');
  const d = DEFAULT[c.kind] || ((c.kind === 'header' || c.kind === 'bus') ? (vertical ? [2.54, 2.54 * n] : [2.54 * n, 2.54]) : [6, 6]);
  return [c.w > 0 ? c.w : d[0], c.h > 0 ? c.h : d[1]];
}

// Every part as a group the pointer can find; `update` lights it from the pushed state.
const parts = [];
for (const c of layout.components) {
  const [w, h] = size(c);
  const group = new THREE.Group();
  group.userData.component = c;
  let update = () => {};
  if (c.kind === 'led') {
    const m = mat(0x5a2422, { emissive: 0xff2a1a, emissiveIntensity: 0, transparent: true, opacity: 0.95 });
    group.add(box(c.x, c.y, w, h, 1.0, m));
    update = v => { const duty = typeof v === 'number' ? v : 0; m.emissiveIntensity = duty * 3; m.color.set(duty > 0 ? 0xff5040 : 0x5a2422); };
  } else if (c.kind === 'key') {
    group.add(box(c.x, c.y, w, h, 2.4, mat(0xd8d8d8)));
    const capHeight = 1.6;
    const cap = new THREE.Mesh(new THREE.CylinderGeometry(Math.min(w, h) * 0.3, Math.min(w, h) * 0.3, capHeight, 32), mat(0x2e2e2e));
    cap.position.set(c.x + w / 2 - W / 2, THICK / 2 + 2.4 + capHeight / 2, c.y + h / 2 - H / 2);
    group.add(cap);
    update = v => { cap.position.y = THICK / 2 + 2.4 + capHeight / 2 - (v === 1 ? 1.0 : 0); };
  } else if (c.kind === 'switch') {
    group.add(box(c.x, c.y, w, h, 3, mat(0x2f5fb0)));
    const knob = box(c.x + w * 0.3, c.y + h * 0.15, w * 0.4, h * 0.3, 1.5, mat(0xf0f0f0), 3);
    group.add(knob);
    const upZ = knob.position.z;
    update = v => { knob.position.z = v === 1 ? upZ : upZ + h * 0.4; };
  } else if (c.kind === 'beep') {
    const m = mat(0x222222, { emissive: 0xff3b2f, emissiveIntensity: 0 });
    const body = new THREE.Mesh(new THREE.CylinderGeometry(w / 2, w / 2, 5, 40), m);
    body.position.set(c.x + w / 2 - W / 2, THICK / 2 + 2.5, c.y + h / 2 - H / 2);
    group.add(body);
    update = v => { m.emissiveIntensity = v === 1 ? 0.6 : 0; };
  } else if (c.kind === 'clock') {
    group.add(box(c.x, c.y, w, h, 1.8, mat(0xc8c8cc, { metalness: 0.7, roughness: 0.3 })));
  } else if (c.kind === 'seg7') {
    group.add(box(c.x, c.y, w, h, 3, mat(0x151515)));
    const digits = Math.max(1, (c.digits || []).length);
    const cell = w / digits;
    const segs = [];
    for (let d = 0; d < digits; d++) {
      const x = c.x + d * cell + cell * 0.2, sw = cell * 0.5, sh = h * 0.7, y = c.y + h * 0.12, t = Math.min(sw, sh) * 0.14;
      const rects = [
        [x + t, y, sw - 2 * t, t], [x + sw - t, y + t, t, sh / 2 - 1.5 * t], [x + sw - t, y + sh / 2 + t / 2, t, sh / 2 - 1.5 * t],
        [x + t, y + sh - t, sw - 2 * t, t], [x, y + sh / 2 + t / 2, t, sh / 2 - 1.5 * t], [x, y + t, t, sh / 2 - 1.5 * t],
        [x + t, y + sh / 2 - t / 2, sw - 2 * t, t], [x + sw + t, y + sh - t, t, t],
      ];
      segs.push(rects.map(([rx, ry, rw, rh]) => {
        const m = mat(0x332020, { emissive: 0xff2a1a, emissiveIntensity: 0 });
        group.add(box(rx, ry, rw, rh, 0.2, m, 3));
        return m;
      }));
    }
    update = v => segs.forEach((digit, d) => {
      const mask = Array.isArray(v) ? (v[d] || 0) : 0;
      digit.forEach((m, k) => { const on = (mask >> k) & 1; m.emissiveIntensity = on ? 2.5 : 0; m.color.set(on ? 0xff5040 : 0x332020); });
    });
  } else if (c.kind === 'header' || c.kind === 'bus') {
    group.add(box(c.x, c.y, w, h, 2.5, mat(0x1a1a1a)));
    const n = Math.max(1, (c.pins || []).length);
    const vertical = h > w;
    for (let k = 0; k < n; k++) {
      const px = vertical ? c.x + w / 2 : c.x + (k + 0.5) * w / n;
      const py = vertical ? c.y + (k + 0.5) * h / n : c.y + h / 2;
      group.add(box(px - 0.32, py - 0.32, 0.64, 0.64, 6, GOLD, -2));
    }
  } else {
    group.add(box(c.x, c.y, w, h, 1.5, mat(0x3a3a3a)));
  }
  scene.add(group);
  parts.push({ group, component: c, update });
}

let state = { live: false, parts: {}, signals: {} };
window.cysaraState = s => {
  state = s || state;
  for (const p of parts) p.update(state.parts ? state.parts[p.component.id] : undefined);
};

// Pointer: hover names a part and its signals; presses on keys and switches go to the live board.
const ray = new THREE.Raycaster();
const pointer = new THREE.Vector2();
const tip = document.getElementById('tip');
const hint = document.getElementById('hint');
function partAt(e) {
  const r = renderer.domElement.getBoundingClientRect();
  pointer.set(((e.clientX - r.left) / r.width) * 2 - 1, -((e.clientY - r.top) / r.height) * 2 + 1);
  ray.setFromCamera(pointer, camera);
  const hit = ray.intersectObjects(parts.map(p => p.group), true)[0];
  if (!hit) return null;
  let o = hit.object;
  while (o && !o.userData.component) o = o.parent;
  return o ? o.userData.component : null;
}
const pressable = c => c && (c.kind === 'key' || c.kind === 'switch');
let held = null;
let last = { id: null, at: 0 };
renderer.domElement.addEventListener('pointermove', e => {
  const c = partAt(e);
  renderer.domElement.style.cursor = state.live && pressable(c) ? 'pointer' : '';
  if (!c) { tip.style.display = 'none'; return; }
  const pins = c.kind === 'seg7' ? [...(c.digits || []), ...(c.segments || [])] : (c.pins || []);
  const signals = pins.map(p => (state.signals || {})[p]).filter(Boolean);
  tip.textContent = c.label + (signals.length ? ' \u2014 ' + signals.join(', ') : '');
  tip.style.left = (e.clientX + 12) + 'px';
  tip.style.top = (e.clientY + 12) + 'px';
  tip.style.display = 'block';
});
renderer.domElement.addEventListener('pointerleave', () => { tip.style.display = 'none'; });
// Capturing, so a press on a part reaches here before the orbit controls start turning.
renderer.domElement.addEventListener('pointerdown', e => {
  if (hint) hint.style.display = 'none';
  const c = partAt(e);
  if (!state.live || !pressable(c) || !window.cysaraPress) return;
  controls.enabled = false;
  const now = performance.now();
  // A switch always latches; a key latches on a double click.
  const latch = c.kind === 'switch' || (last.id === c.id && now - last.at < 400) ? 1 : 0;
  last = { id: c.id, at: now };
  held = { id: c.id, latch };
  window.cysaraPress(`${c.id}:1:${latch}`);
}, { capture: true });
window.addEventListener('pointerup', () => {
  controls.enabled = true;
  if (!held) return;
  if (window.cysaraPress) window.cysaraPress(`${held.id}:0:${held.latch}`);
  held = null;
});

window.addEventListener('resize', () => {
  camera.aspect = window.innerWidth / window.innerHeight;
  camera.updateProjectionMatrix();
  renderer.setSize(window.innerWidth, window.innerHeight);
});

renderer.setAnimationLoop(() => {
  controls.update();
  renderer.render(scene, camera);
});

if (window.cysaraReady) window.cysaraReady('ready');
