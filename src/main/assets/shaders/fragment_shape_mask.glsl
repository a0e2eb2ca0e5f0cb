#version 100
// Shape mask: keeps the pixels inside (or, inverted, outside) a rectangle, rounded rectangle,
// ellipse or circle, with a soft edge.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
uniform sampler2D uTexSampler;
// Frame size in pixels.
uniform vec2 uTexSize;
// 0 rectangle, 1 rounded rectangle, 2 ellipse, 3 circle (ShapeMaskEffect.shapeIndex).
uniform float uShape;
// Shape centre, normalized 0..1 with y running down as in the editor.
uniform vec2 uCenter;
// Shape width and height, normalized to the frame width and height.
uniform vec2 uSize;
// Edge softness, as a fraction of the frame's shorter side.
uniform float uFeather;
// Rotation in degrees; positive turns the shape clockwise on screen.
uniform float uRotation;
// 1 = keep the outside of the shape instead of the inside.
uniform float uInvert;
// 1 = main video: composite the result on opaque black. 0 = layer: keep transparent alpha.
uniform float uOnBlack;
varying vec2 vTexSamplingCoord;

// Signed distance from p to a box with half size b centred on the origin (negative inside).
float boxDistance(vec2 p, vec2 b) {
  vec2 d = abs(p) - b;
  return length(max(d, 0.0)) + min(max(d.x, d.y), 0.0);
}

void main() {
  vec4 color = texture2D(uTexSampler, vTexSamplingCoord);

  // Works in pixels, so rotation and circles keep their shape on non-square frames. Texture v
  // runs bottom-up, so the editor's y is flipped.
  vec2 center = vec2(uCenter.x, 1.0 - uCenter.y) * uTexSize;
  vec2 halfSize = max(uSize * uTexSize * 0.5, vec2(0.5));
  vec2 d = vTexSamplingCoord * uTexSize - center;
  // Turns the pixel into the shape's own frame. With y up, a clockwise shape needs the pixel
  // turned counter-clockwise by the same angle.
  float angle = radians(uRotation);
  float c = cos(angle);
  float s = sin(angle);
  vec2 p = vec2(c * d.x - s * d.y, s * d.x + c * d.y);

  // Signed distance to the shape edge in pixels (negative inside).
  float minHalf = min(halfSize.x, halfSize.y);
  float dist;
  if (uShape < 0.5) {
    dist = boxDistance(p, halfSize);
  } else if (uShape < 1.5) {
    // Corner radius is a quarter of the shorter half side.
    float radius = 0.25 * minHalf;
    dist = boxDistance(p, halfSize - radius) - radius;
  } else if (uShape < 2.5) {
    // Ellipse filling the box: distance approximated by the normalized radius over its gradient.
    vec2 n = p / halfSize;
    float k0 = length(n);
    float k1 = max(length(n / halfSize), 1e-6);
    dist = k0 * (k0 - 1.0) / k1;
  } else {
    // Circle fitting inside the width x height box.
    dist = length(p) - minHalf;
  }

  // Soft edge centred on the shape border, at least one pixel wide for antialiasing.
  float feather = max(uFeather * min(uTexSize.x, uTexSize.y), 1.0);
  float inside = 1.0 - smoothstep(-0.5 * feather, 0.5 * feather, dist);
  float mask = mix(inside, 1.0 - inside, uInvert);

  float alpha = color.a * mask;
  // Layer: straight alpha, as the compositor blends with GL_SRC_ALPHA. Main video: nothing lies
  // underneath, so the pixel is composited on black (colour scaled by alpha, fully opaque).
  vec4 layer = vec4(color.rgb, alpha);
  vec4 onBlack = vec4(color.rgb * alpha, 1.0);
  gl_FragColor = mix(layer, onBlack, uOnBlack);
}
