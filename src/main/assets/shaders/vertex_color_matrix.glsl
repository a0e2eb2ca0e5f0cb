#version 100
// Shared vertex shader for the full-frame effect programs. It draws the quad given by
// aFramePosition (normalized device coordinates, -1..1) and passes a texture coordinate in 0..1
// to the fragment shader.
attribute vec4 aFramePosition;
uniform mat4 uTransformationMatrix;
uniform mat4 uTexTransformationMatrix;
varying vec2 vTexSamplingCoord;

void main() {
  gl_Position = uTransformationMatrix * aFramePosition;
  // Maps the quad corner from -1..1 to the texture range 0..1; for example, (-1, 1) becomes (0, 1).
  vec4 texturePosition = vec4(aFramePosition.xy * 0.5 + 0.5, 0.0, 1.0);
  vTexSamplingCoord = (uTexTransformationMatrix * texturePosition).xy;
}
