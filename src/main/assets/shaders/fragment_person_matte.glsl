#version 100
// Person matte compositor. uStyle selects the output:
//   0 person: the person cut out, background transparent (premultiplied, so it is black where
//     the alpha is dropped),
//   1 emoji: background replaced by the tiled emoji over uColor, person on top,
//   2 colour: background replaced by uColor, person on top.
// Every uniform feeds every style's source, since all results are computed and then selected.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
// Full-resolution frame.
uniform sampler2D uTexSampler;
// Segmentation mask, R = person confidence 0..1, same row order as the frame.
uniform sampler2D uMask;
// Emoji glyph (premultiplied bitmap, top row at t = 0), or a 1x1 transparent texture.
uniform sampler2D uPattern;
uniform float uStyle;
// Seconds, for the scrolling of the emoji tiles.
uniform float uTime;
// Frame width / height, so the emoji tiles are square.
uniform float uAspect;
// Background colour, RGB 0..1.
uniform vec3 uColor;
varying vec2 vTexSamplingCoord;

// Emoji tiles per frame height, and their scroll speed in tiles per second.
const float TILES = 5.0;
const vec2 SCROLL = vec2(0.15, -0.1);

void main() {
  vec2 uv = vTexSamplingCoord;
  vec4 frame = texture2D(uTexSampler, uv);
  float person = texture2D(uMask, uv).r;

  // Square emoji tiles, drifting slowly. The glyph bitmap's top row is at t = 0, so the tile's y
  // is flipped to draw the glyph upright.
  vec2 tile = fract(vec2(uv.x * uAspect, uv.y) * TILES + SCROLL * uTime);
  vec4 glyph = texture2D(uPattern, vec2(tile.x, 1.0 - tile.y));
  // Premultiplied glyph over the colour.
  vec3 emoji = glyph.rgb + uColor * (1.0 - glyph.a);

  vec3 background = uStyle < 1.5 ? emoji : uColor;
  vec4 replaced = vec4(mix(background, frame.rgb, person), 1.0);
  vec4 cutout = vec4(frame.rgb * person, person);
  gl_FragColor = uStyle < 0.5 ? cutout : replaced;
}
