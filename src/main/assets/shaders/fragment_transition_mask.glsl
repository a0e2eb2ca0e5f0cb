#version 100
// Transition mask for a layer: reveals the layer over the main video with a wipe, an iris or a
// dissolve. Only the alpha is changed; the colour stays as it is.
precision mediump float;
uniform sampler2D uTexSampler;
// Noise texture (repeat wrapping, nearest filtering) for the dissolve.
uniform sampler2D uNoise;
// 0 wipeLeft, 1 wipeRight, 2 wipeDown, 3 wipeUp, 4 iris, 5 dissolve, -1 unknown (no mask).
uniform float uKind;
// Transition progress 0..1; the revealed area grows with it.
uniform float uP;
// Frame width / height, so the iris stays round and the dissolve cells square.
uniform float uAspect;
// Soft edge width of the wipes and the iris, in the 0..1 sweep range.
uniform float uEdgeWipe;
// Soft edge width of the dissolve, in noise value units.
uniform float uEdgeDissolve;
// Number of dissolve cells across the frame width.
uniform float uCells;
// Noise texture size in texels.
uniform float uNoiseSize;
varying vec2 vTexSamplingCoord;

// Reveal for a front sweeping over s = 0..1: 1 behind the front, 0 ahead of it, with a soft edge.
// The front starts before 0 and ends after 1, so progress 0 hides all and progress 1 shows all.
float sweep(float s, float edge) {
  float e = max(edge, 1e-3);
  float front = uP * (1.0 + e);
  return 1.0 - smoothstep(front - e, front, s);
}

void main() {
  vec2 uv = vTexSamplingCoord;
  vec4 color = texture2D(uTexSampler, uv);

  // Sweep coordinate of the wipes and the iris: 0 where the reveal starts. Texture v runs
  // bottom-up, so the top of the frame is v = 1. Each wipe is named for the way its edge moves.
  float s;
  if (uKind < 0.5) {
    s = 1.0 - uv.x;  // wipeLeft: from the right edge towards the left
  } else if (uKind < 1.5) {
    s = uv.x;  // wipeRight: from the left edge towards the right
  } else if (uKind < 2.5) {
    s = 1.0 - uv.y;  // wipeDown: from the top down
  } else if (uKind < 3.5) {
    s = uv.y;  // wipeUp: from the bottom up
  } else {
    // iris: a circle growing from the centre, reaching the corners at s = 1.
    vec2 fromCenter = (uv - 0.5) * vec2(uAspect, 1.0);
    s = length(fromCenter) / length(vec2(uAspect, 1.0) * 0.5);
  }
  float mask = sweep(s, uEdgeWipe);

  // Dissolve: each square cell reads one noise texel and appears when the progress passes it.
  vec2 cell = floor(uv * vec2(uCells, uCells / uAspect));
  float noise = texture2D(uNoise, (cell + 0.5) / uNoiseSize).r;
  if (uKind > 4.5) {
    mask = sweep(noise, uEdgeDissolve);
  }
  // An unknown kind leaves the layer fully visible.
  if (uKind < -0.5) {
    mask = 1.0;
  }

  gl_FragColor = vec4(color.rgb, color.a * mask);
}
