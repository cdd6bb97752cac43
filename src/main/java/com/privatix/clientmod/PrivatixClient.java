package com.privatix.clientmod;

/** Shared constants + toggle state + the boundary the networking uses to talk to the store. */
public final class PrivatixClient {
  private PrivatixClient() {}

  public static final String MOD_ID = "privatix_client";

  /** Sink the networking calls to talk back through the play channel. */
  public interface Sender {
    void sendHello();
    void sendBye();
    void sendInput(byte[] encoded);
  }

  private static volatile Sender sender;

  public static void setSender(Sender s) { sender = s; }

  private static volatile boolean enabled = true;
  public static boolean isEnabled() { return enabled; }

  /** Mod-owned input master switch. */
  private static volatile boolean modInput = true;
  public static boolean isModInputEnabled() { return modInput; }
  public static void setModInput(boolean v) { modInput = v; }

  /** Called on joining a server; says hello when enabled. */
  public static void onJoinServer() {
    // While disabled, joining a server sends nothing.
    if (!enabled) return;
    // The volatile field is read once, so the null check and the call use the same sender.
    Sender s = sender;
    if (s != null) s.sendHello();
  }

  /** Toggle on/off; says hello when enabled, bye (and stops the store) when disabled. */
  public static void toggle() {
    // The flag flips even with no sender. The bye and the store stop only happen when a sender is
    // set.
    enabled = !enabled;
    Sender s = sender;
    if (s != null) {
      if (enabled) s.sendHello();
      else { s.sendBye(); ClientStore.stop(); }
    }
  }

  public static void toggleModInput() { modInput = !modInput; }

  /** Input capture (client -> server). */
  public static void sendInput(byte[] encoded) {
    Sender s = sender;
    // Null or empty input is never sent.
    if (s != null && encoded != null && encoded.length > 0) s.sendInput(encoded);
  }

  /** Inbound state blob (server -> client). */
  public static void onStateBytes(byte[] data) {
    // A blob that does not decode is dropped, and the store keeps its last state.
    PrivatixClientState st = PrivatixClientState.decode(data);
    if (st != null) ClientStore.update(st);
  }

  /** The session ended; stop the store. */
  public static void onStop() { ClientStore.stop(); }
}
