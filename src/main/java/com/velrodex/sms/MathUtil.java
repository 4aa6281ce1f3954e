package com.velrodex.sms;

import java.util.Random;

/**
 * Static math helpers: float wrappers around java.lang.Math, random numbers drawn from one shared
 * Random, and min, max, clamp and interpolation routines.
 */
public final class MathUtil {
 private MathUtil() {
 }
 
 // Define convenience numbers
 private static final float DEG_TO_RAD = 0.017453292F;
 /**
  * Roughly 180 divided by pi; its partner above is roughly pi divided by 180.
  */
 private static final float RAD_TO_DEG = 57.295784F;

 public static float ln(final float value) {
  return (float) Math.log(value);
 }

 public static float exp(final float value) {
  return (float) Math.exp(value);
 }

 public static float pow(final float value, final float p) {
  return (float) Math.pow(value, p);
 }

 public static float distance2d(final float aX, final float aY,
   final float bX, final float bY) {
  final float x = bX - aX;
  final float y = bY - aY;
  return (float) Math.sqrt((x * x) + (y * y));
 }

 public static float distance3d(final float aX, final float aY,
   final float aZ, final float bX, final float bY, final float bZ) {
  final float x = bX - aX;
  final float y = bY - aY;
  final float z = bZ - aZ;
  return (float) Math.sqrt((x * x) + (y * y) + (z * z));
 }

 public static float hypot2(final float x, final float y) {
  return (float) Math.sqrt((x * x) + (y * y));
 }

 public static float hypot3(final float x, final float y, final float z) {
  return (float) Math.sqrt((x * x) + (y * y) + (z * z));
 }

 public static float acos(final float value) {
  return (float) Math.acos(value);
 }

 public static float asin(final float value) {
  return (float) Math.asin(value);
 }

 public static float atan(final float value) {
  return (float) Math.atan(value);
 }

 public static float atan2(final float y, final float x) {
  return (float) Math.atan2(y, x);
 }

 public static float tan(final float value) {
  return (float) Math.tan(value);
 }

 /**
  * Every random method below draws from this single generator, so setSeed makes all of them
  * repeatable together.
  */
 private static final Random sRandom = new Random();

 public static int randomIntBelow(final int range) {
  // nextFloat lies in [0, 1), so a positive range yields 0 up to range minus 1 after the cast
  // truncates. Example: range 10 gives 0 to 9.
  return (int) (sRandom.nextFloat() * range);
 }

 public static int randomIntRange(final int min, int max) {
  // An empty or inverted range returns min instead of drawing a number.
  if (min >= max) {
   return min;
  }

  // Example: min 5 and max 10 yield 5 to 9, because the upper bound is never reached.
  return (int) (sRandom.nextFloat() * (max - min) + min);
 }

 public static float randomFloatBelow(final float range) {
  return (sRandom.nextFloat() * range);
 }

 public static float randomFloatRange(final float min, float max) {
  if (min >= max) {
   return min;
  }

  return (sRandom.nextFloat() * (max - min) + min);
 }

 public static void setSeed(long seed) {
  sRandom.setSeed(seed);
 }

 public static float max3(float aValue, float bValue, float cValue) {
  float maxValue;

  if (aValue > bValue) {
   maxValue = aValue;
  } else {
   maxValue = bValue;
  }

  // On equal values either operand is returned, and the results are the same.
  if (maxValue > cValue) {
   return maxValue;
  }

  return cValue;
 }

 public static float interpolate(float fromA, float toA, float fromB,
   float toB, float value) {
  // Maps value from the interval fromA to toA onto fromB to toB. Example: 5 in 0..10 maps to 150
  // in 100..200. When fromA equals toA, float division gives NaN or infinity rather than throwing.
  float perc = (value - fromA) / (toA - fromA);
  return fromB + (toB - fromB) * perc;
 }

 public static long clampLong(long aValue, final long aMinValue,
   final long aMaxValue) {
  if (aValue < aMinValue) {
   aValue = aMinValue;
  } else if (aValue > aMaxValue) {
   aValue = aMaxValue;
  }
  return aValue;
 }

 public static float abs(float a) {
  // Zero takes the negated branch, which returns positive zero.
  return (a > 0) ? a : -a;
 }

 public static float min3(float a, float b, float c) {
  float minValue;

  if (a < b) {
   minValue = a;
  } else {
   minValue = b;
  }

  if (minValue < c) {
   return minValue;
  } else {
   return c;
  }
 }

 public static float constrain(float value, float min, float max) {
  // The value is clamped against min first, so if min is above max, small values come back as min.
  if (value < min) {
   value = min;
  } else if (value > max) {
   value = max;
  }

  return value;
 }

 public static int constrain(int value, int min, int max) {
  if (value < min) {
   value = min;
  } else if (value > max) {
   value = max;
  }

  return value;
 }

 public static float inverseLerp(float min, float max, float value) {
  float diff = max - min;
  float offset = value - min;
  // The inverse of interpolate onto 0..1. Example: 15 between 10 and 20 gives 0.5. Values outside
  // the range give results below 0 or above 1.
  return offset / diff;
 }

 public static float maxOf3(int a, int b, int c) {
  // Compares ints but widens the winner to float.
  return (a > b) ? (a <= c) ? c : a
    : (b <= c) ? c : b;
 }

 public static float minOf3(int a, int b, int c) {
  return (a < b) ? (a >= c) ? c : a
    : (b >= c) ? c : b;
 }

 public static float lerp(float value1, float value2, float amount) {
  // amount is not clamped, so 1.5 extrapolates past value2.
  return value1 + (value2 - value1) * amount;
 }

 public static float max(float a, float b) {
  return (a > b) ? a : b;
 }

 public static float min(float a, float b) {
  return (a < b) ? a : b;
 }

 public static float square(float a) {
  return a * a;
 }

 public static float toRadians(float degrees) {
  return degrees * DEG_TO_RAD;
 }

 public static float toDegrees(float radians) {
  return radians * RAD_TO_DEG;
 }

 public static float maxFloat(int a, int b) {
  return (a > b) ? a : b;
 }

 public static float minFloat(int a, int b) {
  return (a < b) ? a : b;
 }

}
