// Stand-in for Forge's AddReloadListenerEvent: posted on the Forge bus when the server (re)loads its datapacks.
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.Event;

public class AddReloadListenerEvent extends Event {
}
