/*
 * Stand-in for the engine's native script bridge, GameEvent.onEvent: a Robolectric shadow, named
 * in robolectric.properties, that keeps each event name in order for tests to read and prints it.
 */
package org.cocos2dx.lib;

import com.pelsaro.game.GameEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GameEvent.class)
public class ShadowGameEvent {
	public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	@Implementation
	protected static void onEvent(String event) {
		events.add(event);
		System.out.println("GameEvent.onEvent: " + event);
	}
}
