/*
 * Gives a channel's logo address to the channel panel and the program overlay.
 */
package core;

import com.talvavel.tv.legacy.data.Channel;

public interface LogoProvider {
    String logoUrl(Channel channel);
}
