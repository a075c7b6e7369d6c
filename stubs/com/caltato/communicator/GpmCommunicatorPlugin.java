// Stand-in for the communicator library that carries messages between Unity and the plug-ins:
// each request from the host goes to the receiver registered for its domain, as an async command
// or as a sync query whose answer is returned; each response message is handed to the host.
package com.caltato.communicator;

import com.caltato.communicator.Interface.GpmCommunicatorReceiver;
import com.caltato.communicator.vo.GpmCommunicatorMessage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class GpmCommunicatorPlugin {
    private static final Map<String, GpmCommunicatorReceiver> receivers = new ConcurrentHashMap<>();
    private static volatile Consumer<GpmCommunicatorMessage> host = message -> { };

    public static void addReceiver(String domain, GpmCommunicatorReceiver receiver) {
        receivers.put(domain, receiver);
    }

    public static void sendResponseMessage(GpmCommunicatorMessage message) {
        host.accept(message);
    }

    /** The host's side: where the plug-ins' response messages go. */
    public static void setHost(Consumer<GpmCommunicatorMessage> messages) {
        host = messages;
    }

    /** The host's side: a command, answered later through response messages. */
    public static void requestAsync(GpmCommunicatorMessage message) {
        receiverOf(message).onRequestMessageAsync(message);
    }

    /** The host's side: a query, answered at once. */
    public static GpmCommunicatorMessage requestSync(GpmCommunicatorMessage message) {
        return receiverOf(message).onRequestMessageSync(message);
    }

    private static GpmCommunicatorReceiver receiverOf(GpmCommunicatorMessage message) {
        GpmCommunicatorReceiver receiver = receivers.get(message.domain);
        if (receiver == null) {
            throw new IllegalStateException("No receiver for domain " + message.domain);
        }
        return receiver;
    }
}
