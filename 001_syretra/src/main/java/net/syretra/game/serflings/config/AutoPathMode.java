/*
 * Auto path modes, stored in JSON as "short" or "fast".
 */
package net.syretra.game.serflings.config;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum AutoPathMode {
	@JsonProperty("short")
	SHORT,
	@JsonProperty("fast")
	FAST,
}
