#version 100
// 3D colour lookup table from a 512x512 image: 64 levels, stored as 8x8 tiles of 64x64 pixels.
// Blue picks the tile (row by row from the top-left), red is x and green is y inside the tile.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
uniform sampler2D uTexSampler;
// LUT image, uploaded from a bitmap, so its top row is at texture t = 0.
uniform sampler2D uLut;
// 0 = original colours, 1 = full LUT colours.
uniform float uStrength;
varying vec2 vTexSamplingCoord;

// Texture coordinate of (red, green) inside the tile of blue level `slice` (0..63). The half
// texel offset and the 63-texel span keep the lookup on texel centres of that tile.
vec2 lutCoord(vec2 rg, float slice) {
  vec2 tile = vec2(mod(slice, 8.0), floor(slice / 8.0));
  return (tile * 64.0 + 0.5 + rg * 63.0) / 512.0;
}

void main() {
  vec4 color = texture2D(uTexSampler, vTexSamplingCoord);
  vec3 c = clamp(color.rgb, 0.0, 1.0);

  // Interpolates between the two nearest blue slices; red and green are filtered by the texture.
  float blue = c.b * 63.0;
  float slice0 = floor(blue);
  float slice1 = min(slice0 + 1.0, 63.0);
  vec3 lut0 = texture2D(uLut, lutCoord(c.rg, slice0)).rgb;
  vec3 lut1 = texture2D(uLut, lutCoord(c.rg, slice1)).rgb;
  vec3 graded = mix(lut0, lut1, blue - slice0);

  gl_FragColor = vec4(mix(color.rgb, graded, uStrength), color.a);
}
