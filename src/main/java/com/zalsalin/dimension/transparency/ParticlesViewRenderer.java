/*
 * Draws three layered OpenGL ES 2.0 effects whose look depends on one transparency value: a
 * jittering grid of soft points with a clear disc in the middle, a drifting band of particles, and
 * a ring split into segments. onSurfaceCreated compiles the three programs and fills the particle
 * buffer, and onSurfaceChanged builds the grid and circle geometry for the surface size.
 * onDrawFrame moves mTransparency toward the target given to setTransparency at a limited speed.
 * It then draws grid, particles and circle in that order with alpha blending, so each layer paints
 * over the one before it.
 */
package com.zalsalin.dimension.transparency;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ParticlesViewRenderer implements GLSurfaceView.Renderer {

  /**
   * Turns each point sprite into a soft dot: dot(dis,dis)*4 is 0 at the sprite centre and 1 at its
   * edge midpoints, so smoothstep(1.0, 0.5, ...) gives full alpha near the centre and fades to 0
   * at the edge. That alpha is then scaled by the vertex opacity.
   */
  private final String gridFragmentShaderSource =
      "precision mediump float;" +
      "varying float frag_opacity;" +
      "void main(void) {" +
        "vec2 dis = gl_PointCoord - vec2(0.5);" +
        "float color = smoothstep(1.0, 0.5, dot(dis,dis) * 4.0); gl_FragColor = vec4(1.0, 1.0, 1.0, color * frag_opacity);" +
      "}";


  /**
   * Moves each grid point by signed noise seeded from its zw random pair, scaled per axis by
   * displacement. Opacity is zero inside radius.x, rises to full at radius.y, and is measured on
   * the ratio-scaled position, so the grid is hidden around the centre. Point size goes from 0.5x
   * to 1.0x as transparency rises from 0 to 0.1. Above 0.9, boost keeps faded points large.
   */
  private final String gridVertexShaderSource =
      "attribute vec4 position;" +
      "varying float frag_opacity;" +
      "uniform float transparency;" +
      "uniform float time;" +
      "uniform vec2 displacement;" +
      "uniform vec2 ratio;" +
      "uniform vec2 radius;" +
      "uniform float point_size;" +
      "vec2 hash( vec2 x ) { const vec2 k = vec2( 0.3183099, 0.3678794 ); x = x*k + k.yx; return -1.0 + 2.0*fract( 16.0 * k*fract( x.x*x.y*(x.x+x.y)) ); }" +
      "float noise( in vec2 p ) { vec2 i = floor( p ); vec2 f = fract( p ); vec2 u = f*f*(3.0-2.0*f); return mix( mix( dot( hash( i + vec2(0.0,0.0) ), f - vec2(0.0,0.0) ), dot( hash( i + vec2(1.0,0.0) ), f - vec2(1.0,0.0) ), u.x), mix( dot( hash( i + vec2(0.0,1.0) ), f - vec2(0.0,1.0) ), dot( hash( i + vec2(1.0,1.0) ), f - vec2(1.0,1.0) ), u.x), u.y);}" +
      "void main(void) {" +
        "float randX = noise(vec2(position.z) * 64.0 + time);" +
        "float randY = noise(vec2(position.w) * 64.0 + time);" +
        "float randZ = noise(position.xy * 8.0 + time);" +
        "float anc = clamp(transparency * 5.0, 0.0, 0.5);" +
        "float boost = max((transparency - 0.9) * 10.0, 0.0);" +
        "vec2 pos = position.xy + displacement * vec2(randX, randY);" +
        "frag_opacity = clamp(randZ + 0.5, 0., 1.) * smoothstep(radius.x, radius.y, length(pos * ratio));" +
        "gl_Position = vec4(pos.x, pos.y, 0.0, 1.0);" +
        "gl_PointSize = point_size * max(frag_opacity, boost) * (anc + 0.5);" +
      "}";

  /**
   * Number of grid points across the shorter side, so the spacing is that side divided by 19.
   */
  private final int mMaxGridParticles = 20;
  private final float mGridDisplacementMultiplier = 2.0f;
  private final float mGridCircleMaxRadiusMultiplier = 6.5f;
  private final float mGridCircleMinRadiusMultiplier = 2.0f;
  /**
   * Point size as a fraction of the shorter side; for 1080 px that gives about 16.96 px.
   */
  private final float mRelativePointSize = 0.0157f;
  private int mGridPositionHandle;
  private int mGridProgram;
  private float mGridDisplacementX, mGridDisplacementY;
  private float mGridRatioX, mGridRatioY;
  private float mGridRadiusMax, mGridRadiusMin;
  private int mGridParticlesCount;
  private FloatBuffer mGridPositionBuffer;
  /**
   * Uniform locations; -1 if the name is absent from the program, in which case the matching
   * glUniform call has no effect.
   */
  int mGridTransparencyUniform;
  int mGridTimeUniform;
  int mGridDisplacementUniform;
  int mGridRatioUniform;
  int mGridRadiusUniform;
  int mGridPointSizeUniform;
  private float mPointSize;

  /**
   * ht is the half-thickness of a line. It is about 0.0097 at transparency 0 and grows to about
   * 0.058 at 1. Radius r moves from about 0.562 to 0.922. For transparency below 0.1, roffset
   * pulls a second line r1 inside r, about 0.078 in at 0. From 0.1 upward r1 equals r. Pixels
   * outside both bands are discarded. theta repeats from 0 to 1 and back around the ring. value3
   * cuts gaps where theta exceeds hole_transparency, which falls from 1 to about 0.415 as
   * transparency goes from 0.2 to 1.
   */
  private final String circleFragmentShaderSource =
      "precision mediump float;" +
      "uniform float transparency;" +
      "varying vec2 frag_uv;" +
      "void main(void) {" +
        "float ht = 0.0097087 + 0.485435 * max(0.0,transparency - 0.9) + 0.194174 * (0.1 - min(abs(transparency - 0.1), 0.1));" +
        "float r = (0.6 + 0.4 * max(transparency, 0.1)) - 0.0776696;" +
        "float roffset = 80.0 * ht * max(0.1 - transparency, 0.0);" +
        "float r1 = r - roffset;" +
        "float dist = length(frag_uv);" +
        "float diff = ht + ht;" +
        "if (dist > r + diff || dist < r1 - diff) { discard; }" +
        "float diff2 = ht + 0.01;" +
        "float value1 = smoothstep(r1 - diff2, r1 - ht, dist) * smoothstep(r1 + diff2, r1 + ht, dist);" +
        "float value2 = smoothstep(r - diff2, r - ht, dist) * smoothstep(r + diff2, r + ht, dist);" +
        "float theta = abs(fract(atan(frag_uv.x, -frag_uv.y) * 3.183098861837697) - 0.5) * 2.0;" +
        "float hole_transparency = 1.0 - max(0.0, (transparency - 0.2) * 0.73125);" +
        "float value3 = smoothstep(hole_transparency + 0.06, hole_transparency, theta);" +
        "gl_FragColor = vec4(0.918, 0.149, 0.357, max(value1, value2) * value3);" +
      "}";

  /**
   * The quad is already in clip space. uv spans -1..1, so length(frag_uv) is 1 at the quad's edge
   * midpoints, which is the unit the circle radii use.
   */
  private final String circleVertexShaderSource =
      "attribute vec3 position;" +
      "attribute vec2 uv;" +
      "varying vec2 frag_uv;" +
      "uniform vec2 res;" +
      "void main(void) {" +
        "frag_uv = uv;" +
        "gl_Position = vec4(position, 1.0);" +
      "}";

  private int mCircleProgram;
  private int mCirclePositionHandle;
  private int mCircleUVHandle;
  private FloatBuffer mCirclePositionBuffer, mCircleUVBuffer;
  int mCircleTransparencyUniform;

  /**
   * Speeds in transparency units per millisecond, because onDrawFrame multiplies them by a delta
   * in milliseconds.
   */
  final static float mMaxVelocity = 0.001f;
  final static float mMinVelocity = 0.00001f;
  private long mStartTime = 0, mLastFrameTime = 0;
  /**
   * Null until setTransparency is first called; while null, onDrawFrame does not ease the value.
   */
  private Float mTargetTransparency = null;
  private float mTransparency = 0;

  private final String particlesFragmentShaderSource =
      "precision mediump float;" +
      "varying float frag_opacity;" +
      "void main(void) {" +
        "vec2 dis = gl_PointCoord - vec2(0.5);" +
        "float color = smoothstep(1.0, 0.5, dot(dis,dis) * 4.0); gl_FragColor = vec4(1.0, 1.0, 1.0, color * frag_opacity);" +
      "}";


  /**
   * Places each particle at angle position.x times a full turn and at radius lerp(r_min, r_max,
   * position.w). Both bounds shrink with transparency, for example 0.25..0.5 at 0 and 0.15..0.35
   * at 1. Then it adds noise jitter up to 0.15 scale. ratio multiplies by max(res)/res, so on
   * 1080x1920 x is stretched by about 1.78 and the band is round in pixels. Its size is then
   * relative to half the longer side.
   */
  private final String particlesVertexShaderSource =
      "attribute vec4 position;" +
      "varying float frag_opacity;" +
      "uniform float transparency;" +
      "uniform float time;" +
      "uniform float point_size;" +
      "uniform vec2 res;" +
      "vec2 hash( vec2 x ) { const vec2 k = vec2( 0.3183099, 0.3678794 ); x = x*k + k.yx; return -1.0 + 2.0*fract( 16.0 * k*fract( x.x*x.y*(x.x+x.y)) ); }" +
      "float noise( in vec2 p ) { vec2 i = floor( p ); vec2 f = fract( p ); vec2 u = f*f*(3.0-2.0*f); return mix( mix( dot( hash( i + vec2(0.0,0.0) ), f - vec2(0.0,0.0) ), dot( hash( i + vec2(1.0,0.0) ), f - vec2(1.0,0.0) ), u.x), mix( dot( hash( i + vec2(0.0,1.0) ), f - vec2(0.0,1.0) ), dot( hash( i + vec2(1.0,1.0) ), f - vec2(1.0,1.0) ), u.x), u.y);}" +
      "void main(void) {" +
        "float r_max = -0.15 * transparency + 0.5;" +
        "float r_min = -0.1 * transparency + 0.25;" +
        "vec2 ratio = max(res.x, res.y) / res;" +
        "float theta = position.x * 2.0 * 3.14159;" +
        "float r = (r_max - r_min) * position.w + r_min;" +
        "float speed = transparency / 16.0;" +
        "float x = r*cos(theta) + 0.15 * noise(vec2(position.y, speed) * 64.0 + time);" +
        "float y = r*sin(theta) + 0.15 * noise(vec2(position.z, speed) * 64.0 + time);" +
        "float anc = clamp(transparency * 5.0, 0.0, 0.5);" +
        "float boost = max((transparency - 0.9) * 10.0, 0.0);" +
        "frag_opacity = 2.0 * noise(vec2(position.w) * 64.0 + time) + 0.5;" +
        "gl_Position = vec4(x * ratio.x, y * ratio.y, 0.0, 1.0);" +
        "gl_PointSize = point_size * max(frag_opacity, boost) * (anc + 0.5);" +
      "}";

  private int mParticlesPositionHandle;
  private int mParticlesProgram;
  int mParticlesResolutionUniform;
  /**
   * Four random floats per particle are uploaded once, in prepareParticles.
   */
  private int mParticleCount = 150;
  private FloatBuffer mParticlesPositionBuffer;
  /**
   * Surface size, used only as the particle shader's res uniform.
   */
  private int mWidth, mHeight;
  int mParticlesPointSizeUniform;
  int mParticlesTransparencyUniform;
  int mParticlesTimeUniform;

  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    // Both times start equal, so the first frame's delta is near zero and no large jump in
    // transparency happens.
    mStartTime = System.currentTimeMillis();
    mLastFrameTime = mStartTime;
    // Particle data does not depend on surface size, so it is built here. The grid and circle
    // buffers wait for onSurfaceChanged, and drawing before it runs would use null buffers.
    prepareParticles();
    prepareGrid();
    prepareCircle();
  }

  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height) {
    mWidth = width;
    mHeight = height;
    GLES20.glViewport(0, 0, width, height);
    // Must run before adjustCircle, which reads mGridRadiusMax and the grid ratios set here.
    adjustGrid(width, height);

    adjustCircle(width, height);
  }

  @Override
  public void onDrawFrame(GL10 gl) {
    long time = System.currentTimeMillis();
    // Milliseconds since the previous frame; it scales the easing step.
    float delta = time - mLastFrameTime;
    mLastFrameTime = time;

    // v1 ramps from 0 to 1 as transparency goes from 0 to 0.1, and v2 falls from 1 to 0 between
    // 0.9 and 1. This makes motion slow near both ends. At 0.5 the velocity is 0.00101 per ms, so
    // a 16 ms frame moves 0.016. At 0 it is only 0.00001 per ms. The step is capped at the
    // remaining distance, so it never overshoots, and signum is 0 once the target is reached.
    if (mTargetTransparency != null) {
      float target = mTargetTransparency - mTransparency;
      float sign = Math.signum(target);
      float v1 = Math.min(mTransparency * 10.0f, 1.0f);
      float v2 = 1.0f - Math.max((mTransparency - 0.9f) * 10.0f, 0.0f);
      float velocity = mMinVelocity + v1 * v2 * mMaxVelocity;
      mTransparency += Math.min(Math.abs(target), velocity * delta) * sign;
    }

    // Clears to fully transparent black, including alpha.
    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

    GLES20.glEnable(GLES20.GL_BLEND);
    GLES20.glBlendEquationSeparate(GLES20.GL_FUNC_ADD, GLES20.GL_FUNC_ADD);
    // Colour blends as normal source-over. Alpha uses ONE, ZERO, so the stored alpha is the alpha
    // of the last fragment written rather than an accumulated value.
    GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ZERO);

    drawGrid();
    drawParticles();
    drawCircle();

    // Blocks until the GPU has finished all the commands for this frame.
    GLES20.glFinish();
  }

  /**
   * The first call sets the value directly, with no animation. Later calls only move the target,
   * which onDrawFrame approaches gradually.
   */
  public void setTransparency(float transparency) {
    if (mTargetTransparency == null){
      mTransparency = transparency;
    }
    mTargetTransparency = transparency;
  }

  private void prepareGrid() {
    // createProgram takes the fragment source first.
    mGridProgram = createProgram(gridFragmentShaderSource, gridVertexShaderSource);
    mGridPositionHandle = GLES20.glGetAttribLocation(mGridProgram, "position");
    checkGlError("glGetAttribLocation(grid, position)");
    mGridTransparencyUniform = GLES20.glGetUniformLocation(mGridProgram, "transparency");
    mGridTimeUniform = GLES20.glGetUniformLocation(mGridProgram, "time");
    mGridDisplacementUniform = GLES20.glGetUniformLocation(mGridProgram, "displacement");
    mGridRatioUniform = GLES20.glGetUniformLocation(mGridProgram, "ratio");
    mGridRadiusUniform = GLES20.glGetUniformLocation(mGridProgram, "radius");
    mGridPointSizeUniform = GLES20.glGetUniformLocation(mGridProgram, "point_size");
  }

  private void adjustGrid(int width, int height) {
    // Example for 1080x1920: distance = 1080/19 ≈ 56.84, giving 20 columns and int(33.78)+1 = 34
    // rows, 680 points. Displacement X = 56.84/1080*2 ≈ 0.105, which equals one spacing in clip
    // units. RadiusMin ≈ 0.211 and RadiusMax ≈ 0.684.
    float minDimention = Math.min(width, height);
    float distance = minDimention / (mMaxGridParticles - 1);
    int widthCount = (int)(width / distance) + 1;
    int heightCount = (int)(height / distance) + 1;

    mPointSize = minDimention * mRelativePointSize;
    mGridDisplacementX = (distance / width) * mGridDisplacementMultiplier;
    mGridDisplacementY = (distance / height) * mGridDisplacementMultiplier;
    mGridRatioX = width / minDimention;
    mGridRatioY = height / minDimention;
    mGridRadiusMin = (distance / minDimention) * mGridCircleMinRadiusMultiplier * mGridDisplacementMultiplier;
    mGridRadiusMax = (distance / minDimention) * mGridCircleMaxRadiusMultiplier * mGridDisplacementMultiplier;

    mGridParticlesCount = widthCount * heightCount;
    float vertices[] = new float[mGridParticlesCount * 4];

    for (int wc = 0; wc < widthCount; ++wc) {
      // Converts the pixel offset to clip space, starting at -1. The last column or row can lie
      // past +1, off screen.
      float x = 2.0f * wc * distance / width - 1;

      for (int hc = 0; hc < heightCount; ++ hc) {
        float y = 2.0f * hc * distance / height - 1;

        // Column-major layout with four floats per point: x, y and two noise seeds.
        int i = (wc * heightCount + hc) * 4;
        vertices[i] = x;
        vertices[i + 1] = y;
        vertices[i + 2] = (float)Math.random();
        vertices[i + 3] = (float)Math.random();
      }
    }

    // A direct buffer in native byte order is needed to pass vertex data to glVertexAttribPointer;
    // each float takes 4 bytes.
    ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
    bb.order(ByteOrder.nativeOrder());
    mGridPositionBuffer = bb.asFloatBuffer();
    mGridPositionBuffer.put(vertices);
    // GL reads from the buffer's current position, and put() left it at the end.
    mGridPositionBuffer.position(0);
  }

  private void drawGrid() {
    GLES20.glUseProgram(mGridProgram);

    GLES20.glEnableVertexAttribArray(mGridPositionHandle);
    GLES20.glVertexAttribPointer(
        mGridPositionHandle,
        4,// (x,y,rand1,rand2)
        GLES20.GL_FLOAT,
        false,
        0,
        mGridPositionBuffer);
    GLES20.glUniform1f(mGridTransparencyUniform, mTransparency);
    // Seconds divided by 2, wrapped at 300, so the value stays bounded and the motion jumps once
    // every 600 s. drawParticles repeats the same formula.
    float t = ((System.currentTimeMillis() - mStartTime) / 2000.0f) % 300.0f;
    GLES20.glUniform1f(mGridTimeUniform, t);
    GLES20.glUniform2f(mGridDisplacementUniform, mGridDisplacementX, mGridDisplacementY);
    GLES20.glUniform2f(mGridRatioUniform, mGridRatioX, mGridRatioY);
    // Packed as (min, max) to match radius.x and radius.y, the two smoothstep edges.
    GLES20.glUniform2f(mGridRadiusUniform, mGridRadiusMin, mGridRadiusMax);
    GLES20.glUniform1f(mGridPointSizeUniform, mPointSize);

    GLES20.glDrawArrays(GLES20.GL_POINTS, 0, mGridParticlesCount);

    GLES20.glDisableVertexAttribArray(mGridPositionHandle);
  }

  private void prepareCircle() {
    mCircleProgram = createProgram(circleFragmentShaderSource, circleVertexShaderSource);
    mCirclePositionHandle = GLES20.glGetAttribLocation(mCircleProgram, "position");
    checkGlError("glGetAttribLocation(circle, position)");
    mCircleUVHandle = GLES20.glGetAttribLocation(mCircleProgram, "uv");
    checkGlError("glGetAttribLocation(circle, uv)");
    mCircleTransparencyUniform = GLES20.glGetUniformLocation(mCircleProgram, "transparency");
  }

  private void adjustCircle(int width, int height) {
    // RadiusMax divided by each axis ratio gives equal half-widths in pixels. For 1080x1920 that
    // is 0.684 and 0.385 clip units, both about 369 px, so the quad is square on screen.
    float x = mGridRadiusMax / mGridRatioX;
    float y = mGridRadiusMax / mGridRatioY;
    float vertices[] = {
        -x, -y, 0.0f,
        -x, y, 0.0f,
        x, y, 0.0f,
        -x, -y, 0.0f,
        x, y, 0.0f,
        x, -y, 0.0f
    };

    ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
    bb.order(ByteOrder.nativeOrder());
    mCirclePositionBuffer = bb.asFloatBuffer();
    mCirclePositionBuffer.put(vertices);
    mCirclePositionBuffer.position(0);

    // The UVs follow the same vertex order as the positions above, so each corner's uv is its sign
    // pattern at unit size.
    float uvs[] = {
        -1.0f, -1.0f,
        -1.0f, 1.0f,
        1.0f, 1.0f,
        -1.0f, -1.0f,
        1.0f, 1.0f,
        1.0f, -1.0f
    };

    bb = ByteBuffer.allocateDirect(uvs.length * 4);
    bb.order(ByteOrder.nativeOrder());
    mCircleUVBuffer = bb.asFloatBuffer();
    mCircleUVBuffer.put(uvs);
    mCircleUVBuffer.position(0);
  }

  private void drawCircle() {
    GLES20.glUseProgram(mCircleProgram);

    // position
    GLES20.glEnableVertexAttribArray(mCirclePositionHandle);
    GLES20.glVertexAttribPointer(
        mCirclePositionHandle,
        3,// (x,y,z)
        GLES20.GL_FLOAT,
        false,
        0,
        mCirclePositionBuffer);

    // texture coordinates
    GLES20.glEnableVertexAttribArray(mCircleUVHandle);
    GLES20.glVertexAttribPointer(
        mCircleUVHandle,
        2,// (x,y)
        GLES20.GL_FLOAT,
        false,
        0,
        mCircleUVBuffer);

    // transparency
    GLES20.glUniform1f(mCircleTransparencyUniform, mTransparency);

    // Two triangles use the six vertices, covering the quad.
    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 3 * 2);

    GLES20.glDisableVertexAttribArray(mCirclePositionHandle);
    GLES20.glDisableVertexAttribArray(mCircleUVHandle);
  }

  private void prepareParticles() {
    mParticlesProgram = createProgram(particlesFragmentShaderSource, particlesVertexShaderSource);
    mParticlesPositionHandle = GLES20.glGetAttribLocation(mParticlesProgram, "position");
    checkGlError("glGetAttribLocation(particles, position)");

    // Each component is in [0,1): x becomes the angle fraction, y and z seed the jitter, and w
    // sets the radius and the opacity noise.
    float vertices[] = new float[mParticleCount * 4];
    for (int i = 0; i < mParticleCount * 4; ++i) {
      vertices[i] = (float)Math.random();
    }

    ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
    bb.order(ByteOrder.nativeOrder());
    mParticlesPositionBuffer = bb.asFloatBuffer();
    mParticlesPositionBuffer.put(vertices);
    mParticlesPositionBuffer.position(0);

    mParticlesTransparencyUniform = GLES20.glGetUniformLocation(mParticlesProgram, "transparency");
    mParticlesTimeUniform = GLES20.glGetUniformLocation(mParticlesProgram, "time");
    mParticlesPointSizeUniform = GLES20.glGetUniformLocation(mParticlesProgram, "point_size");
    mParticlesResolutionUniform = GLES20.glGetUniformLocation(mParticlesProgram, "res");
  }

  private void drawParticles() {
    GLES20.glUseProgram(mParticlesProgram);

    GLES20.glEnableVertexAttribArray(mParticlesPositionHandle);
    GLES20.glVertexAttribPointer(
        mParticlesPositionHandle,
        4,// (theta, rand1, rand2, rand3)
        GLES20.GL_FLOAT,
        false,
        0,
        mParticlesPositionBuffer);

    GLES20.glUniform1f(mParticlesTransparencyUniform, mTransparency);
    float t = ((System.currentTimeMillis() - mStartTime) / 2000.0f) % 300.0f;
    GLES20.glUniform1f(mParticlesTimeUniform, t);
    GLES20.glUniform1f(mParticlesPointSizeUniform, mPointSize);
    // Must follow onSurfaceChanged; before it the size is 0 and ratio would divide by zero.
    GLES20.glUniform2f(mParticlesResolutionUniform, mWidth, mHeight);

    GLES20.glDrawArrays(GLES20.GL_POINTS, 0, mParticleCount);

    GLES20.glDisableVertexAttribArray(mParticlesPositionHandle);
  }

  /**
   * Reads a single pending error flag, logs it, and throws, which stops the GL thread.
   */
  private static void checkGlError(final String glOperation) {
    final int error = GLES20.glGetError();
    if (error != GLES20.GL_NO_ERROR) {
      final String msg = glOperation + ": glError " + error;
      Log.e("ParticlesViewRenderer", msg);
      throw new RuntimeException(msg);
    }
  }

  /**
   * Compile failures do not set the GL error flag. They appear only in the shader info log, which
   * createProgram logs.
   */
  private static int loadShader(final int type, final String shaderCode) {
    final int shader = GLES20.glCreateShader(type);
    checkGlError("glCreateShader");
    GLES20.glShaderSource(shader, shaderCode);
    checkGlError("glShaderSource");
    GLES20.glCompileShader(shader);
    checkGlError("glCompileShader");
    return shader;
  }

  /**
   * The fragment shader is passed first, the reverse of the usual vertex-then-fragment order.
   */
  private static int createProgram(final String fragmentShader, final String vertexShader) {
    final int program = GLES20.glCreateProgram();
    checkGlError("glCreateProgram");
    final int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
    // The info log is logged at error level even when it is empty.
    Log.e("ParticlesViewRenderer", "Fragment info: " + GLES20.glGetShaderInfoLog(fragment));
    final int vertex = loadShader(GLES20.GL_VERTEX_SHADER, vertexShader);
    Log.e("ParticlesViewRenderer", "Vertex info: " + GLES20.glGetShaderInfoLog(vertex));
    GLES20.glAttachShader(program, fragment);
    checkGlError("glAttachShader fragment");
    GLES20.glAttachShader(program, vertex);
    checkGlError("glAttachShader vertex");
    GLES20.glLinkProgram(program);
    checkGlError("glLinkProgram");
    return program;
  }

}
