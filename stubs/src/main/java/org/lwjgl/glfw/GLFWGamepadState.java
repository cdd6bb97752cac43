// Stand-in for GLFW's gamepad state: 15 buttons and 6 axes in the standard gamepad layout. Not
// LWJGL's code.
package org.lwjgl.glfw;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public final class GLFWGamepadState {
    private final ByteBuffer buttons = ByteBuffer.allocate(GLFW.PAD_BUTTONS);
    private final FloatBuffer axes = FloatBuffer.allocate(GLFW.PAD_AXES);

    private GLFWGamepadState() {}

    public static GLFWGamepadState create() { return new GLFWGamepadState(); }

    public ByteBuffer buttons() { return buttons; }
    public FloatBuffer axes() { return axes; }
}
