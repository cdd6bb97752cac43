// Stand-in for GLFW's keys and joysticks, the gamepad being a device: the key codes the mod names
// (GLFW's documented values) and one joystick, number 1, that the stand-in host sets: present or
// not, gamepad or raw, its buttons, axes and hat. Not LWJGL's code.
package org.lwjgl.glfw;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public final class GLFW {
    private GLFW() {}

    public static final int GLFW_PRESS = 1;
    public static final int GLFW_KEY_SPACE = 32, GLFW_KEY_A = 65, GLFW_KEY_C = 67, GLFW_KEY_D = 68,
            GLFW_KEY_G = 71, GLFW_KEY_J = 74, GLFW_KEY_K = 75, GLFW_KEY_S = 83, GLFW_KEY_W = 87,
            GLFW_KEY_X = 88, GLFW_KEY_Z = 90, GLFW_KEY_RIGHT = 262, GLFW_KEY_LEFT = 263,
            GLFW_KEY_DOWN = 264, GLFW_KEY_UP = 265;
    public static final int GLFW_HAT_UP = 1, GLFW_HAT_RIGHT = 2, GLFW_HAT_DOWN = 4, GLFW_HAT_LEFT = 8;
    public static final int GLFW_JOYSTICK_1 = 0, GLFW_JOYSTICK_16 = 15, GLFW_JOYSTICK_LAST = GLFW_JOYSTICK_16;

    static final int PAD_BUTTONS = 15, PAD_AXES = 6;

    // --- the one stand-in joystick ---
    private static boolean present, gamepad;
    private static final byte[] buttons = new byte[PAD_BUTTONS];
    private static final float[] axes = new float[PAD_AXES];
    private static byte hat;

    public static boolean glfwJoystickPresent(int jid) { return jid == GLFW_JOYSTICK_1 && present; }

    public static boolean glfwJoystickIsGamepad(int jid) { return glfwJoystickPresent(jid) && gamepad; }

    public static boolean glfwGetGamepadState(int jid, GLFWGamepadState state) {
        if (!glfwJoystickIsGamepad(jid)) return false;
        state.buttons().clear();
        state.buttons().put(buttons).flip();
        state.axes().clear();
        state.axes().put(axes).flip();
        return true;
    }

    public static ByteBuffer glfwGetJoystickButtons(int jid) {
        return glfwJoystickPresent(jid) ? ByteBuffer.wrap(buttons.clone()) : null;
    }

    public static FloatBuffer glfwGetJoystickAxes(int jid) {
        return glfwJoystickPresent(jid) ? FloatBuffer.wrap(axes.clone()) : null;
    }

    public static ByteBuffer glfwGetJoystickHats(int jid) {
        return glfwJoystickPresent(jid) ? ByteBuffer.wrap(new byte[]{hat}) : null;
    }

    // --- for the stand-in host ---

    /** Connects the joystick at rest, as a gamepad or raw, or disconnects it. */
    public static void setJoystick(boolean connected, boolean asGamepad) {
        present = connected;
        gamepad = asGamepad;
        java.util.Arrays.fill(buttons, (byte) 0);
        java.util.Arrays.fill(axes, 0f);
        hat = 0;
    }

    public static void setButton(int i, boolean pressed) { buttons[i] = (byte) (pressed ? GLFW_PRESS : 0); }
    public static void setAxis(int i, float value) { axes[i] = value; }
    public static void setHat(int mask) { hat = (byte) mask; }
}
