package com.zalsalin.dimension;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
  /**
   * Permission names declared by the manifest, exposed as string constants.
   */
  public static final class permission {
    public static final String C2D_MESSAGE = "com.zalsalin.dimension.permission.C2D_MESSAGE";
  }
}
