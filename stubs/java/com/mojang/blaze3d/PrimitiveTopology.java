// Stand-in for Blaze3D's PrimitiveTopology: how vertices form primitives (only named by the mod's unused GPU path).
package com.mojang.blaze3d;

public enum PrimitiveTopology { QUADS }
