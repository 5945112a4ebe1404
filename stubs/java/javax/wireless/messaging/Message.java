/*
 * Stand-in for the JSR-120 (Wireless Messaging API) Message interface, which no package registry
 * serves. It holds only what ElsaRex's SmsForm uses; see README.md, "Stand-ins".
 */
package javax.wireless.messaging;

public interface Message {
}
