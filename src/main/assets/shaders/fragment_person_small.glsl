#version 100
// Downscale pass of the person matte: copies the frame into the small buffer that is read back
// for the segmenter. Linear filtering of the input texture does the scaling.
precision mediump float;
uniform sampler2D uTexSampler;
varying vec2 vTexSamplingCoord;

void main() {
  // Alpha is forced to 1 so the read-back bitmap is always opaque.
  gl_FragColor = vec4(texture2D(uTexSampler, vTexSamplingCoord).rgb, 1.0);
}
