#version 100
// Applies a 4x5 colour matrix, split into a 4x4 matrix and an offset column, to every pixel.
precision mediump float;
uniform sampler2D uTexSampler;
// Column-major 4x4 part, so uColorMatrix * color gives the row-major matrix times the RGBA column.
uniform mat4 uColorMatrix;
// Fifth column of the matrix, already converted from 0..255 to 0..1.
uniform vec4 uColorOffset;
varying vec2 vTexSamplingCoord;

void main() {
  vec4 color = texture2D(uTexSampler, vTexSamplingCoord);
  gl_FragColor = clamp(uColorMatrix * color + uColorOffset, 0.0, 1.0);
}
