#version 100
// Chroma key: pixels close to the key colour become transparent, and the key colour's spill is
// removed from the pixels that stay.
precision mediump float;
uniform sampler2D uTexSampler;
// Key colour, RGB in 0..1.
uniform vec3 uKey;
// Chroma distance below which a pixel is fully keyed out.
uniform float uTol;
// Distance over which alpha ramps from 0 to 1 beyond uTol (never 0).
uniform float uSoft;
// Spill suppression strength, 0 = off, 1 = full.
uniform float uSpill;
// 1 = main video: composite the result on opaque black. 0 = layer: keep transparent alpha.
uniform float uOnBlack;
// Weight of the luma difference in the distance, 0 = chroma only.
uniform float uLuma;
varying vec2 vTexSamplingCoord;

// BT.601 RGB to (Y, Cb, Cr), with Cb and Cr centred on 0.
vec3 toYCbCr(vec3 rgb) {
  return vec3(
      dot(rgb, vec3(0.299, 0.587, 0.114)),
      dot(rgb, vec3(-0.168736, -0.331264, 0.5)),
      dot(rgb, vec3(0.5, -0.418688, -0.081312)));
}

void main() {
  vec4 color = texture2D(uTexSampler, vTexSamplingCoord);

  // Distance to the key in CbCr, plus the luma difference weighted by uLuma.
  vec3 diff = toYCbCr(color.rgb) - toYCbCr(uKey);
  float dist = length(vec3(diff.x * uLuma, diff.yz));
  // 0 within uTol, rising smoothly to 1 at uTol + uSoft.
  float keyAlpha = smoothstep(uTol, uTol + uSoft, dist);

  // One-hot mask of the key's dominant channel (green wins ties, then blue, then red).
  float isG = step(uKey.r, uKey.g) * step(uKey.b, uKey.g);
  float isB = (1.0 - isG) * step(uKey.r, uKey.b);
  vec3 dominant = vec3(1.0 - isG - isB, isG, isB);
  // Spill is how far that channel rises above the larger of the other two channels
  // (dominant.gbr and dominant.brg pick the other two). uSpill = 1 lowers it to that level.
  float channel = dot(color.rgb, dominant);
  float others = max(dot(color.rgb, dominant.gbr), dot(color.rgb, dominant.brg));
  vec3 rgb = color.rgb - dominant * max(channel - others, 0.0) * uSpill;

  float alpha = color.a * keyAlpha;
  // Layer: straight alpha, as the compositor blends with GL_SRC_ALPHA. Main video: nothing lies
  // underneath, so the pixel is composited on black (colour scaled by alpha, fully opaque).
  vec4 layer = vec4(rgb, alpha);
  vec4 onBlack = vec4(rgb * alpha, 1.0);
  gl_FragColor = mix(layer, onBlack, uOnBlack);
}
