package gg.belbetec.minecraft.core;

import java.util.UUID;

public interface Sender {
    UUID player();

    boolean isAdmin();

    boolean mayHide();

    void reply(String message);

    /**
     * How this sender appears in the player list; null by default.
     */
    default String joinedAs() { return null; }

    /**
     * Replies with a link. By default the link is sent as plain text:
     * before + url + after.
     */
    default void replyLink(String before, String url, String after) {
        // The parts are joined with no spacing added, so before and after must carry any spaces
        // around the url.
        reply(before + url + after);
    }
}
