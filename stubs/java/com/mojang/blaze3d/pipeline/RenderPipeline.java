// Stand-in for Blaze3D's RenderPipeline: an opaque shader/state description (dead code only).
package com.mojang.blaze3d.pipeline;

public class RenderPipeline {}
