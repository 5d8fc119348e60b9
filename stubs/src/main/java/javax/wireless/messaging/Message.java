// Stand-in for the Wireless Messaging API (JSR 120) interface, which MicroEmulator lacks.
package javax.wireless.messaging;

public interface Message {
}
