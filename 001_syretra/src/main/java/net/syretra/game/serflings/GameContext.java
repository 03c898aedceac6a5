package net.syretra.game.serflings;

import net.syretra.game.serflings.action.BitMask;
import net.syretra.game.serflings.action.BoxType;
import net.syretra.game.serflings.appeal.ComputerPlayer;
import net.syretra.game.serflings.objectives.FoodObjective;
import net.syretra.game.serflings.objectives.MetalObjective;
import net.syretra.game.serflings.objectives.ToolObjective;
import net.syretra.game.serflings.objectives.TutorialDefenseWinConditions;
import net.syretra.game.serflings.objectives.TutorialEconomyWinConditions;
import net.syretra.game.serflings.objectives.WinConditionSource;
import net.syretra.game.serflings.action.GameStateFacade;
import net.syretra.game.serflings.building.Building;
import net.syretra.game.serflings.building.BuildingInventory;
import net.syretra.game.serflings.building.BuildingType;
import net.syretra.game.serflings.building.RoutePlanner;
import net.syretra.game.serflings.building.WorldUpdater;
import net.syretra.game.serflings.jobs.SerfMover;
import net.syretra.game.serflings.logic.goods.Good;
import net.syretra.game.serflings.logic.task.SerflingProfession;
import net.syretra.game.serflings.logic.task.SerflingTask;
import net.syretra.game.serflings.logic.task.SerflingTasks;
import net.syretra.game.serflings.logic.task.TileData;
import net.syretra.game.serflings.map.Direction;
import net.syretra.game.serflings.map.MapGenerator;
import net.syretra.game.serflings.map.MapRendererStandIn;
import net.syretra.game.serflings.map.Tile2;
import net.syretra.game.serflings.map.TileGrid;
import net.syretra.game.serflings.pathfinding.SerfState;
import net.syretra.game.serflings.setup.GameSetup;
import net.syretra.game.serflings.setup.GameType;
import net.syretra.game.serflings.setup.PlayerKind;
import net.syretra.game.serflings.setup.PlayerSlot;
import net.syretra.game.serflings.view.CountRecord;
import net.syretra.game.serflings.view.PayloadRecord;
import net.syretra.image.OffsetBitmap;

/**
 * The live game. It owns the {@link GameState}, the speed, pause and zoom of the running game,
 * and the game rules that the simulation files share. {@link #nextTurn()} runs the simulation for
 * one turn; {@link TickRunner} holds the step itself.
 */
public final class GameContext {

	/**
	 * Offsets into the map's spiral table (four per entry) in three groups, each ended by -1:
	 * rings 1 to 3, 4 to 6 and 7 to 9 around a tile. WorldUpdater rates how near foreign land lies
	 * to a military building by the first group that holds some.
	 */
	public static final int[] probeOffsets = probeGroups(1, 37, 127, 271);

	/**
	 * Starting goods of a castle, one entry per good in Good order, for the start levels 0, 10,
	 * 20, 30 and 40 (city.spreadFactor). WorldUpdater.createStock interpolates between two of them.
	 */
	//                                     fish pig ham corn flour bread trunk timber boat stones
	//                                     iron-ore pig-iron coal gold-ore gold-bars shovel hammer rod
	//                                     hatchet scythe axe saw pick nippers sword shield
	public static final int[] thresholdsA = {
			0, 0, 2, 0, 0, 2, 5, 20, 0, 10, 0, 0, 0, 0, 0, 1, 2, 0, 1, 0, 1, 1, 1, 0, 2, 2 };
	public static final int[] thresholdsB = {
			2, 2, 4, 2, 2, 4, 8, 28, 0, 18, 2, 2, 5, 1, 1, 2, 3, 1, 1, 1, 2, 1, 2, 1, 5, 5 };
	public static final int[] thresholdsC = {
			4, 4, 6, 4, 4, 6, 12, 35, 1, 25, 4, 4, 10, 2, 2, 2, 4, 1, 2, 1, 2, 2, 2, 1, 8, 8 };
	public static final int[] thresholdsD = {
			7, 7, 8, 7, 7, 8, 16, 42, 1, 32, 7, 7, 15, 3, 3, 3, 5, 2, 2, 2, 3, 2, 3, 1, 11, 11 };
	public static final int[] thresholdsE = {
			10, 10, 10, 10, 10, 10, 20, 50, 2, 40, 10, 10, 20, 5, 5, 4, 6, 3, 3, 3, 4, 3, 4, 2, 15, 15 };

	/** Game ticks per engine tick at speed 1: the game tick counts engine ticks of game time. */
	public static int tickScale = 1;

	/** Stamp of the last flag search; every search gets a new one. */
	private static int searchStamp;

	/** The running game, for the static per-frame {@link #tick()}. */
	private static GameContext current;

	public final GameState state;

	/** One interface view record per player. */
	public final net.syretra.game.serflings.SerfState[] players = new net.syretra.game.serflings.SerfState[4];

	/** The selected map object: kind (0 none, 2 building) and its index. */
	public final int[] selection = new int[2];

	/** Steps per turn while running. */
	public int speed = 1;
	/** Nonzero while running, 0 while paused. */
	public int activeSpeed = 1;
	/** activeSpeed from before a forced pause. */
	public int lockedSpeed = 1;
	/** activeSpeed from before a pause. */
	public int pausedSpeed = 1;
	/** Set by a forced pause: only a forced resume ends it. */
	public boolean pauseLocked;
	public double zoom = 1.0;

	private final EventSpawner events = new EventSpawner();
	private final MapRendererStandIn renderer = new MapRendererStandIn();
	/** The state has changed since the last save. */
	private boolean dirty;

	/**
	 * A new game: builds the world from the setup's code and map size, gives every player the
	 * default settings and places the castles on the sites the generator chose.
	 */
	public GameContext(final GameSetup setup) {
		this(MapGenerator.generate(setup));
		// setting up the world is no command: the same way SavegameReader loads a game
		net.syretra.game.serflings.debug.Assert.stateChangeOverride = true;
		try {
		for (int index = 0; index < state.players.length && index < setup.players.size(); index++) {
			final CityState city = state.players[index];
			final GameStateFacade view = new GameStateFacade(city);
			BitMask.resetWheatDistribution(view);
			BitMask.resetPlanksDistribution(view);
			BitMask.resetSteelDistribution(view);
			BitMask.resetCoalDistribution(view);
			BitMask.resetFoodDistribution(view);
			BitMask.resetToolPriorities(view);
			BitMask.resetTransportPriorities(view);
			BitMask.resetInventoryPriorities(view);
			BitMask.resetKnightSettings(view);
			if (((PlayerSlot) setup.players.get(index)).kind != PlayerKind.NONE) {
				city.spreadFactor = Math.min(40, ((PlayerSlot) setup.players.get(index)).strength);
				// flags bit 7: a computer player (its knights' positions are kept, its empty mines go)
				city.flags |= ((PlayerSlot) setup.players.get(index)).kind == PlayerKind.COMPUTER ? 0x80 : 0;
				placeCastle(this, city);
			}
		}
		} finally {
			net.syretra.game.serflings.debug.Assert.stateChangeOverride = false;
		}
	}

	/** A loaded or network game. */
	public GameContext(final GameState state) {
		this.state = state;
		for (int index = 0; index < players.length; index++) {
			players[index] = new net.syretra.game.serflings.SerfState();
		}
		state.simulation = this;
		current = this;
	}

	// ------------------------------------------------------------------------------------------
	// the loop
	// ------------------------------------------------------------------------------------------

	/** Runs one turn: speed steps while running, none while paused. */
	public void nextTurn() {
		if (activeSpeed == 0) {
			return;
		}
		for (int step = speed; step > 0; step--) {
			TickRunner.step(this);
		}
		dirty = true;
	}

	/** Per game tick: the periodic event of the host (the timing-dependent draws run in SerflingsGame.handleInput). */
	public static void tick() {
		if (current != null) {
			current.events.update();
		}
	}

	/** Per engine tick: moves the view with the keys. */
	public void handleControls() {
		renderer.handleControls(this);
	}

	public void render(final OffsetBitmap canvas) {
		renderer.render(this, canvas);
	}

	public void afterRender() {
		renderer.afterRender();
	}

	public boolean isDirty() {
		return dirty;
	}

	public void afterSave() {
		dirty = false;
	}

	// ------------------------------------------------------------------------------------------
	// serfs and inventories
	// ------------------------------------------------------------------------------------------

	/**
	 * Sends a serf of the given profession from the nearest inventory (by road) to the building.
	 * When the inventory has none, a serf without profession is trained with the two tools from its
	 * stock. Profession NONE asks for a knight: the strongest first when the owner's flag bit 1
	 * (send strongest) is set, else the weakest. A castle or stock asking for a serf without
	 * profession gets a new one. A knight on its way counts as incoming (low nibble of slots[0]),
	 * another serf sets settings bit 7, until SerfMover lets it in. Returns the serf index, or -1
	 * when none can go.
	 */
	public static int assignSerfling(final GameContext ctx, final Building building, final SerflingProfession profession,
			final Good tool1, final Good tool2) {
		final GameState state = ctx.state;
		if (profession == SerflingProfession.NO_PROFESSION && building.getType().isStorage()) {
			return bornSerfling(state, building);
		}
		// tag A 255: the serf enters the building behind the target flag
		final int sent = sendSerfling(state, flagOf(state, building), building.flags & 3, profession, tool1, tool2, 255, true);
		if (sent >= 0 && profession == SerflingProfession.NONE) {
			building.slots[0]++;
		} else if (sent >= 0) {
			building.settings |= 0x80;
		}
		return sent;
	}

	/**
	 * Whether a geologist can be sent to the flag: the serf index that would go, or -1.
	 */
	public static int findFreeCell(final GameContext ctx, final SerfState flag) {
		return sendSerfling(ctx.state, flag.slotType, flag.getCargoType(), SerflingProfession.GEOLOGIST, Good.HAMMER, Good.NONE, 6,
				false);
	}

	/** Sends a geologist to the flag; at the flag (tag A 6) it starts searching for soil samples. */
	public static void selectFlag(final GameContext ctx, final SerfState flag) {
		sendSerfling(ctx.state, flag.slotType, flag.getCargoType(), SerflingProfession.GEOLOGIST, Good.HAMMER, Good.NONE, 6, true);
	}

	/**
	 * Picks a serf of the profession in the inventory nearest to the flag by road, trained from a
	 * serf without profession with the tools when there is none, and with send set makes it leave
	 * for the flag: low word the flag, tag A what it does there. Returns the serf index or -1.
	 */
	private static int sendSerfling(final GameState state, final int flag, final int owner, final SerflingProfession profession,
			final Good tool1, final Good tool2, final int goal, final boolean send) {
		final CountRecord route = RoutePlanner.findRoute(state, state.cities[flag]);
		if (route.kind < 0) {
			return -1;
		}
		final BuildingInventory inventory = state.buildings[state.roads[route.count].encodePosition()];
		final CityState city = state.players[owner];
		SerflingProfession sent = profession;
		int serfIndex = 0;
		if (profession == SerflingProfession.NONE) {
			final boolean strongest = (city.flags & 2) != 0;
			for (int grade = 0; grade < 5 && serfIndex == 0; grade++) {
				sent = SerflingProfession.findByGrade(strongest ? 4 - grade : grade);
				serfIndex = inventory.getCount(sent);
			}
		} else {
			serfIndex = inventory.getCount(profession);
		}
		if (serfIndex != 0) {
			if (send) {
				inventory.setCount(sent, 0);
			}
		} else {
			serfIndex = inventory.getCount(SerflingProfession.NO_PROFESSION);
			// no knight in stock: a serf without profession is armed with a sword and a shield
			final boolean knight = profession == SerflingProfession.NONE;
			if (serfIndex == 0 || !takeTool(inventory, knight ? Good.SWORD : tool1, 0)
					|| !takeTool(inventory, knight ? Good.SHIELD : tool2, tool1 == tool2 && !knight ? 1 : 0)) {
				return -1;
			}
			if (send && knight) {
				armKnight(state, inventory, city, serfIndex);
				// he leaves at once: not left waiting in the slot armKnight puts him in
				inventory.setCount(SerflingProfession.KNIGHT_GRADE_1, 0);
			} else if (send) {
				takeTool(inventory, tool1, -1);
				takeTool(inventory, tool2, -1);
				inventory.setCount(SerflingProfession.NO_PROFESSION, 0);
				inventory.freeCount--;
				state.regions[serfIndex].setElementKind(profession);
				city.professionCounts[SerflingProfession.NO_PROFESSION.getTypeId()]--;
				city.professionCounts[profession.getTypeId()]++;
			}
		}
		if (send) {
			final TileData serf = state.regions[serfIndex];
			inventory.addToQueue(serf);
			serf.setTagA(goal);
			serf.setLowWord(flag);
			serf.setKind(SerflingTask.LEAVING_INVENTORY);
		}
		return serfIndex;
	}

	/**
	 * Places the player's castle at the cursor (WorldUpdater.createStock) and puts its builder on
	 * the site: the serf that raises the castle (task BUILDING_CASTLE, which reads the inventory
	 * from its low word) and then serves as the castle's carrier. Nothing happens when the castle
	 * cannot be placed.
	 */
	public static void placeCastle(final GameContext ctx, final CityState city) {
		final GameState state = ctx.state;
		WorldUpdater.createStock(ctx, city);
		if (!city.hasCastle()) {
			return;
		}
		final Tile2 tile = state.map.getTileAt(state.map.indexFromCoords(city.getX(), city.getY()));
		final Building castle = state.roads[tile.getAmount()];
		final PayloadRecord slot = SerflingTasks.findNextSlot(state);
		if (slot.kind < 0) {
			return;
		}
		final TileData builder = (TileData) slot.payload;
		builder.flags = 0;
		builder.setElementKind(SerflingProfession.CARRIER_INVENTORY);
		builder.setSubIndex(city.getIndex());
		builder.setTimer(castle.owner);
		builder.setDword(castle.encodePosition());
		builder.setScore(0);
		builder.level = state.tick;
		builder.setKind(SerflingTask.BUILDING_CASTLE);
		tile.setStoneCount(slot.value);
		state.buildings[castle.encodePosition()].carrier = builder;
		castle.counter = slot.value;
		city.castleSettler = slot.value;
		city.professionCounts[SerflingProfession.CARRIER_INVENTORY.getTypeId()]++;
	}

	/**
	 * A castle or stock without a free serf gets a new one: it starts inside, without profession,
	 * as the inventory's waiting serf. Returns its index, or -1 when the serf table is full.
	 */
	private static int bornSerfling(final GameState state, final Building building) {
		final PayloadRecord slot = SerflingTasks.findNextSlot(state);
		if (slot.kind < 0) {
			return -1;
		}
		final TileData serf = (TileData) slot.payload;
		final int inventoryIndex = building.encodePosition();
		final BuildingInventory inventory = state.buildings[inventoryIndex];
		serf.flags = 0;
		serf.setElementKind(SerflingProfession.NO_PROFESSION);
		serf.setSubIndex(building.flags & 3);
		serf.setTimer(building.owner);
		serf.setDword(0);
		serf.setHighWord(inventoryIndex);
		serf.setScore(0);
		serf.level = state.tick;
		serf.setKind(SerflingTask.STAYING_INSIDE_STOCK);
		inventory.addToStock(serf);
		if (inventory.getCount(SerflingProfession.NO_PROFESSION) == 0) {
			inventory.setCount(SerflingProfession.NO_PROFESSION, slot.value);
		}
		inventory.freeCount++;
		state.players[building.flags & 3].professionCounts[SerflingProfession.NO_PROFESSION.getTypeId()]++;
		return slot.value;
	}

	/**
	 * With take 0 tells whether the stock holds more than skip of the tool; with take -1 removes
	 * one. Good.NONE needs nothing.
	 */
	private static boolean takeTool(final BuildingInventory inventory, final Good tool, final int take) {
		if (tool == Good.NONE) {
			return true;
		}
		if (take < 0) {
			inventory.counters[tool.getIndex()]--;
			return true;
		}
		return inventory.counters[tool.getIndex()] > take;
	}

	/**
	 * The nearest inventory from the flag by road. Kind -1 when there is none, else count is the
	 * flag in front of it.
	 */
	public static CountRecord countRecordOf(final GameState state, final int flag) {
		final CountRecord route = RoutePlanner.findRoute(state, state.cities[flag]);
		if (route.kind < 0) {
			return route;
		}
		return new CountRecord(0, flagOf(state, state.roads[route.count]));
	}

	/** The flag in front of a building, one step down-right of it. */
	private static int flagOf(final GameState state, final Building building) {
		final TileGrid map = state.map;
		return map.getTileAt((building.owner + map.getDirectionOffsetDownRight()) & map.getCounterA()).getAmount();
	}

	/**
	 * A building is removed or taken: serfs on their way to enter it through its flag lose their
	 * goal.
	 */
	public static void detachSerf(final GameState state, final int flag) {
		for (int index = 1; index < state.unitCount; index++) {
			final TileData serf = state.regions[index];
			if (serf.getKind() == SerflingTask.WALKING_PATH && serf.getLowWord() == flag && (byte)serf.getTagA() < 0) {
				serf.setKind(SerflingTask.BEEING_LOST);
				serf.setScore(0);
			}
		}
	}

	/** A building is being removed: no player keeps it as attack target or selection; the local player's attack box on it closes. */
	public static void resetTile(final GameState state, final int building) {
		final SerflingsGame game = SerflingsGame.getInstance();
		for (final CityState city : state.players) {
			if (city.attackTarget == building) {
				if (state.simulation == current && game != null && game.getLocalView() != null && game.getLocalView().state == city
						&& game.getSoundManager().getCurrentMission() == BoxType.BOX_START_ATTACK) {
					game.getSoundManager().close();
				}
				city.attackTarget = 0;
				city.availableAttackers = 0;
			}
		}
		if (current != null && current.selection[0] == 2 && current.selection[1] == building) {
			clearSelection(current.selection);
		}
	}

	/**
	 * A walking serf whose path is removed is lost; the good it carries is lost with it, and the
	 * building or road it walked to asks again, as when it finds no route (SerfMover.finishMove).
	 */
	public static void releaseSerf(final GameState state, final TileData serf) {
		if (serf.getKind() == SerflingTask.TRANSPORTING_GOOD && serf.getTagA() != 0) {
			final int cargo = serf.getTagA();
			serf.setTagA(0);
			cancelCargo(state, cargo, serf.getLowWord());
		} else if (serf.getKind() == SerflingTask.WALKING_PATH) {
			SerfMover.finishMove(state, serf);
		}
		serf.setKind(SerflingTask.BEEING_LOST);
		serf.setScore(0);
	}

	/**
	 * The serf idling on the path tile at pos (its tile marker has bit 7 set) becomes active again.
	 * Kind -1 when none idles there, else count is its index.
	 */
	public static CountRecord countFlagAt(final GameState state, final int pos) {
		final int index = idlerAt(state, pos);
		if (index == 0) {
			return new CountRecord(-1, -1);
		}
		state.regions[index].setKind(SerflingTask.IDLE_BECOMING_ACTIVE);
		return new CountRecord(0, index);
	}

	/** The serf idling on the path tile at pos is lost, because the path goes. */
	public static void clearFlagAt(final GameState state, final int pos) {
		final int index = idlerAt(state, pos);
		if (index != 0) {
			state.regions[index].setKind(SerflingTask.IDLE_BECOMING_LOST);
		}
	}

	private static int idlerAt(final GameState state, final int pos) {
		final int wrapped = pos & state.map.getCounterA();
		for (int index = 1; index < state.unitCount; index++) {
			final TileData serf = state.regions[index];
			if (serf.getKind() == SerflingTask.IDLING_PATH && (serf.getTimer() & state.map.getCounterA()) == wrapped) {
				return index;
			}
		}
		return 0;
	}

	/** Every player that had the removed flag as its castle flag forgets it. */
	public static void releaseUnit(final CityState[] players, final int flag) {
		for (final CityState city : players) {
			if (city.serfIndex == flag) {
				city.serfIndex = 0;
			}
		}
	}

	// ------------------------------------------------------------------------------------------
	// goods on their way
	// ------------------------------------------------------------------------------------------

	/**
	 * A good bound for the flag dest will not arrive there (it is dropped, lost with its carrier,
	 * or stays where it is): the building behind that flag stops counting it as incoming (low
	 * nibble of its stock byte), so it asks again.
	 */
	public static void cancelCargo(final GameState state, final int good, final int dest) {
		final Building building = buildingAt(state, dest);
		if (building == null || building.slots[0] == 255) {
			return;
		}
		final int slot = stockSlot(good);
		if ((building.slots[slot] & 0xf) != 0) {
			building.slots[slot]--;
		}
	}

	/** The stock byte of a building that takes the good: 1 for trunks and the late goods but coal. */
	private static int stockSlot(final int good) {
		if (good >= Good.BOAT.getGoodId()) {
			return good != Good.COAL.getGoodId() ? 1 : 0;
		}
		return good == Good.TRUNK.getGoodId() ? 1 : 0;
	}

	/** The building behind a flag, or null when the flag has none (level bit 6). */
	private static Building buildingAt(final GameState state, final int flag) {
		if (flag <= 0 || flag >= state.cities.length) {
			return null;
		}
		final SerfState node = state.cities[flag];
		if ((node.level & 0x40) == 0) {
			return null;
		}
		return state.roads[node.neighbours[Direction.UP_LEFT.getIndex()]];
	}

	/**
	 * A new stamp for a search over the flags, and the level toggle that starts at 0.
	 */
	public static int[] nextSearchStamp(final GameState state) {
		// flag records keep the stamp in a word (visitStamp, saved in 2 bytes)
		if (++searchStamp > 0xffff) {
			searchStamp = 1;
		}
		return new int[] { searchStamp, 0 };
	}

	// ------------------------------------------------------------------------------------------
	// messages
	// ------------------------------------------------------------------------------------------

	/**
	 * Queues a message for the player: code is the message type in bits 0-4 and a player in bits
	 * 5-7, data usually the map position. A full queue (64) drops it.
	 */
	public static void postMessage(final CityState city, final int code, final int data) {
		for (int index = 0; index < city.messageCodes.length; index++) {
			if (city.messageCodes[index] == 0) {
				city.messageCodes[index] = code;
				city.messageData[index] = data;
				return;
			}
		}
	}

	// ------------------------------------------------------------------------------------------
	// the view
	// ------------------------------------------------------------------------------------------

	/** The map changed around x, y: the build marks there are computed again. */
	public static void refreshAt(final GameContext ctx, final int x, final int y) {
		if (ctx == current && SerflingsGame.getInstance() != null && SerflingsGame.getInstance().camera != null) {
			SerflingsGame.getInstance().camera.update(ctx.state.map.linearIndex(x, y));
			GameAccess.notifyNeighbours(x, y);
		}
	}

	/** The tile at the map position changed. */
	public static void refreshTile(final TileGrid map, final int pos) {
		if (current != null) {
			refreshAt(current, (pos & map.getFlagsA()) >>> 2, (pos & map.getCounterY()) >>> (map.getShift() + 2));
		}
	}

	/** Clears what the tile's amount held (a deposit), before a building or flag takes it. */
	public static void clearTile(final TileGrid map, final int pos) {
		map.getTileAt(pos).setAmount(0);
	}

	public static void clearSelection(final int[] selection) {
		selection[0] = 0;
		selection[1] = 0;
	}

	/**
	 * Counts the player's land (cityX) and buildings (cityY) again. JobDispatcher alerts a player
	 * whose counts dropped.
	 */
	public static void updateCityArea(final GameContext ctx, final CityState city) {
		final GameState state = ctx.state;
		final Tile2[] tiles = state.map.getObjects();
		final int owned = 0x80 | city.getIndex() << 5;
		int land = 0;
		for (final Tile2 tile : tiles) {
			if ((tile.getPathData() & 0xe0) == owned) {
				land++;
			}
		}
		int buildings = 0;
		for (int index = 1; index < state.cityCount; index++) {
			if ((state.roadData[index >>> 3] & (0x80 >>> (index & 7))) != 0 && (state.roads[index].flags & 3) == city.getIndex()) {
				buildings++;
			}
		}
		city.cityX = land;
		city.cityY = buildings;
	}

	// ------------------------------------------------------------------------------------------
	// knights
	// ------------------------------------------------------------------------------------------

	/** Map distance classes for attackers: up to 7, 14, 21 and 28 tiles. */
	private static final int[] ATTACK_RANGES = { 7, 14, 21, 28 };

	/**
	 * Counts the knights the player can send against the building at the map position: all but
	 * one of each own finished military building within reach, by distance class.
	 */
	public static void prepareAttack(final GameState state, final CityState player, final int pos) {
		final int[] byDistance = player.attackersByDistance;
		for (int index = 0; index < byDistance.length; index++) {
			byDistance[index] = 0;
		}
		int total = 0;
		for (int index = 0; index < state.cityCount; index++) {
			final Building building = ownMilitary(state, player, index);
			if (building == null) {
				continue;
			}
			final int range = attackRange(state.map, building.owner, pos);
			if (range < 0) {
				continue;
			}
			final int present = (building.slots[0] & 0xf0) >>> 4;
			if (present > 1) {
				byDistance[range] += present - 1;
				total += present - 1;
			}
		}
		player.availableAttackers = total;
	}

	/**
	 * Sends count + 1 knights, the nearest buildings first, out against the player's attack target
	 * (a building index); each knight walks over open land to the target's flag.
	 */
	public static void startAttack(final GameState state, final CityState player, final int count) {
		final int target = state.roads[player.attackTarget].owner;
		int left = count + 1;
		for (int range = 0; range < ATTACK_RANGES.length && left > 0; range++) {
			for (int index = 0; index < state.cityCount && left > 0; index++) {
				final Building building = ownMilitary(state, player, index);
				if (building == null || attackRange(state.map, building.owner, target) != range) {
					continue;
				}
				while (left > 0 && (building.slots[0] & 0xf0) > 0x10 && building.counter != 0) {
					final TileData knight = state.regions[building.counter];
					building.counter = knight.getHighWord();
					building.slots[0] -= 0x10;
					knight.setHighWord(0);
					// as a worker leaving for open land: offsets to the target's flag from the own
					// flag (tag A columns, low C rows, low D/E the way back), then walking open
					final TileGrid map = state.map;
					final int[] from = map.getCoords(building.owner);
					final int[] to = map.getCoords(target);
					final int dx = ((to[0] - from[0] + map.getWidth() / 2) & (map.getWidth() - 1)) - map.getWidth() / 2;
					// positions are linear: a column step past the map's edge carries into the row
					final int carry = (to[0] - from[0] - dx) / map.getWidth();
					final int dy = ((to[1] - from[1] + carry + map.getHeightRows() / 2) & (map.getHeightRows() - 1)) - map.getHeightRows() / 2;
					knight.setTagA(dx & 0xff);
					knight.setLowC(dy & 0xff);
					knight.setLowD(-dx);
					knight.setLowE(-dy);
					knight.setHighB(SerflingTask.WALKING_OPEN.getId());
					knight.setKind(SerflingTask.KNIGHT_SELECTED_FOR_ATTACK);
					left--;
				}
			}
		}
		player.availableAttackers = 0;
	}

	/**
	 * Trains up to count knights (the knights box's train 1, 5, 20 and 100): the player's castle
	 * and stocks arm their waiting serfs without profession, new ones when none waits, as long as
	 * their swords and shields last. Returns how many.
	 */
	public static int performKnightAction(final GameState state, final CityState player, final int count) {
		int trained = 0;
		for (int index = 1; index < state.cityCount && trained < count; index++) {
			final Building building = state.roads[index];
			if ((state.roadData[index >>> 3] & (0x80 >>> (index & 7))) == 0 || (building.flags & 3) != player.getIndex()
					|| !building.getType().isStorage()) {
				continue;
			}
			final BuildingInventory inventory = state.buildings[building.slotIndex()];
			int serf;
			while (trained < count && takeTool(inventory, Good.SWORD, 0) && takeTool(inventory, Good.SHIELD, 0)
					&& ((serf = inventory.getCount(SerflingProfession.NO_PROFESSION)) != 0
							|| (serf = bornSerfling(state, building)) > 0)
					&& armKnight(state, inventory, player, serf)) {
				trained++;
			}
		}
		return trained;
	}

	/**
	 * The serf without profession waiting in the inventory becomes a grade 1 knight there, for a
	 * sword and a shield from its stock; false when the stock has none.
	 */
	public static boolean armKnight(final GameState state, final BuildingInventory inventory, final CityState city, final int serf) {
		if (inventory.counters[Good.SWORD.getIndex()] <= 0 || inventory.counters[Good.SHIELD.getIndex()] <= 0) {
			return false;
		}
		inventory.counters[Good.SWORD.getIndex()]--;
		inventory.counters[Good.SHIELD.getIndex()]--;
		if (inventory.getCount(SerflingProfession.NO_PROFESSION) == serf) {
			inventory.setCount(SerflingProfession.NO_PROFESSION, 0);
		}
		inventory.freeCount--;
		state.regions[serf].setElementKind(SerflingProfession.KNIGHT_GRADE_1);
		city.professionCounts[SerflingProfession.NO_PROFESSION.getTypeId()]--;
		city.professionCounts[SerflingProfession.KNIGHT_GRADE_1.getTypeId()]++;
		city.militaryStrength++;
		if (inventory.getCount(SerflingProfession.KNIGHT_GRADE_1) == 0) {
			inventory.setCount(SerflingProfession.KNIGHT_GRADE_1, serf);
		}
		return true;
	}

	private static Building ownMilitary(final GameState state, final CityState player, final int index) {
		if ((state.roadData[index >>> 3] & (0x80 >>> (index & 7))) == 0) {
			return null;
		}
		final Building building = state.roads[index];
		if ((building.flags & 3) != player.getIndex() || building.isBroken()) {
			return null;
		}
		final BuildingType type = building.getType();
		return type == BuildingType.GUARD_ROOM || type == BuildingType.WATCH_TOWER || type == BuildingType.GARRISON ? building
				: null;
	}

	/** The distance class of two map positions, or -1 beyond the last. */
	private static int attackRange(final TileGrid map, final int from, final int to) {
		final int[] a = map.getCoords(from);
		final int[] b = map.getCoords(to);
		final int distance = map.wrappedDistance(a[0], a[1], b[0], b[1]);
		for (int range = 0; range < ATTACK_RANGES.length; range++) {
			if (distance <= ATTACK_RANGES[range]) {
				return range;
			}
		}
		return -1;
	}

	// ------------------------------------------------------------------------------------------
	// counts for the objectives
	// ------------------------------------------------------------------------------------------

	/** A stored count as a number of goods: never below 0. */
	public static int count(final int value) {
		return Math.max(value, 0);
	}

	/** A stored count that is added to total: only as much as keeps the sum within 65535. */
	public static int count(final int value, final int total) {
		return Math.min(count(value), 65535 - total);
	}

	/** A stock count as a number of goods. */
	public static int stockCount(final int value) {
		return count(value);
	}

	private static int[] probeGroups(final int... bounds) {
		final int[] offsets = new int[bounds[bounds.length - 1] - bounds[0] + bounds.length - 1];
		int at = 0;
		for (int group = 0; group + 1 < bounds.length; group++) {
			for (int entry = bounds[group]; entry < bounds[group + 1]; entry++) {
				offsets[at++] = entry * 4;
			}
			offsets[at++] = -1;
		}
		return offsets;
	}

	// rules used by SerflingTasks, PathTools, RoadPlanner, Desirability

	/**
	 * A player's view leaves the road mode it was in (bit 7 of unitSubtype), because the road it
	 * showed could not be taken away; bit 4 of unitType has it drawn again.
	 */
	public static void resetSlot(final net.syretra.game.serflings.SerfState[] views,
			final net.syretra.game.serflings.SerfState view) {
		view.unitSubtype &= ~0x80;
		view.unitType |= 0x10;
	}

	// ------------------------------------------------------------------------------------------
	// computer players and statistics
	// ------------------------------------------------------------------------------------------

	/** A tutorial's objective; null in other games and on maps without one. */
	private WinConditionSource objective;

	/** Samples per ring of CityState.statistics; the statistics box draws 111 of them. */
	static final int STAT_RING = 111;
	/** Statistics cycles between two samples, per time scale of the statistics box. */
	private static final int[] STAT_SCALES = { 1, 4, 16, 64 };

	/**
	 * Once per statistics cycle: the production ring (state.time, one sample per good of what was
	 * made since the last one) moves on, and for each time scale t whose turn it is the ring head
	 * playerScores[t] moves on and row category * 4 + t of every player's statistics gets the
	 * player's share in percent of all players' buildings (0), land (1), production (2) and
	 * military strength (3).
	 */
	static void recordStatistics(final GameContext ctx) {
		final GameState state = ctx.state;
		state.time = (state.time + 1) % CityState.HISTORY;
		final int[][] values = new int[state.players.length][4];
		final int[] totals = new int[4];
		for (final CityState city : state.players) {
			updateCityArea(ctx, city);
			int produced = 0;
			for (int good = 0; good < city.terrainMap.length; good++) {
				city.terrainMap[good][state.time] = city.producedGoods[good];
				produced += city.producedGoods[good];
				city.producedGoods[good] = 0;
			}
			final int[] row = values[city.getIndex()];
			row[0] = city.cityY;
			row[1] = city.cityX;
			row[2] = produced;
			row[3] = Math.max(city.militaryStrength, 0);
			for (int category = 0; category < 4; category++) {
				totals[category] += row[category];
			}
			city.buildingScore = city.cityY;
		}
		final int cycle = state.tick / TickRunner.STAT_TICKS;
		for (int scale = 0; scale < STAT_SCALES.length; scale++) {
			if (cycle % STAT_SCALES[scale] != 0) {
				continue;
			}
			final int head = state.playerScores[scale] = (state.playerScores[scale] + 1) % STAT_RING;
			for (final CityState city : state.players) {
				for (int category = 0; category < 4; category++) {
					city.statistics[category * 4 + scale][head] = totals[category] == 0 ? 0
							: values[city.getIndex()][category] * 100 / totals[category];
				}
			}
		}
	}

	/**
	 * Each computer player (flags bit 7) with a castle takes its next building decision: with the
	 * intelligence of its slot (level 0..40) at 40 every cycle, lower ones every second to fifth.
	 */
	static void runComputerPlayers(final GameContext ctx) {
		final GameState state = ctx.state;
		final int cycle = state.tick / TickRunner.STAT_TICKS;
		for (final CityState city : state.players) {
			final int level = city.getIndex() < state.config.players.size()
					? ((PlayerSlot) state.config.players.get(city.getIndex())).level : 40;
			if ((city.flags & 0x80) != 0 && city.hasCastle() && cycle % (1 + (40 - Math.min(level, 40)) / 10) == 0) {
				ComputerPlayer.update(ctx, city);
			}
		}
	}

	/**
	 * When only one of several players still holds a castle or land, that player has won; so has
	 * the one with the most land once no human player is alive any more; so has the one that
	 * reaches the superiority GlobalWinConditions shows: all players' building score
	 * 50 or more, and 75 percent or more of the land and of the military strength.
	 */
	static void checkWinner(final GameState state) {
		final GameContext ctx = state.simulation;
		if (state.config.mode == GameType.TUTORIAL && state.deaths == TickRunner.UNDECIDED) {
			// the tutorial's objective, as the toolbar shows it, decides when its goals are met
			if (ctx.objective == null) {
				ctx.objective = switch (state.config.mapId) {
					case 1 -> new TutorialDefenseWinConditions();
					case 2 -> new TutorialEconomyWinConditions();
					case 3 -> new FoodObjective();
					case 4 -> new MetalObjective();
					case 5 -> new ToolObjective();
					default -> null;
				};
			}
			if (ctx.objective != null) {
				ctx.objective.update(state, state.players[0]);
			}
		}
		int started = 0;
		// whether there was a human player and none is alive any more
		boolean lost = false;
		for (final Object slot : state.config.players) {
			if (((PlayerSlot) slot).kind != PlayerKind.NONE) {
				started++;
			}
			lost |= ((PlayerSlot) slot).kind == PlayerKind.HUMAN;
		}
		if (state.deaths != TickRunner.UNDECIDED || started < 2) {
			return;
		}
		int alive = 0;
		int last = -1;
		int most = -1;
		int buildScore = 0;
		for (final CityState city : state.players) {
			if (city.hasCastle() || city.cityX > 0) {
				alive++;
				last = city.getIndex();
				lost &= (city.flags & 0x80) != 0;
				most = most < 0 || city.cityX > state.players[most].cityX ? last : most;
			}
			buildScore += city.buildingScore;
		}
		if (lost && alive > 1) {
			alive = 1;
			last = most;
		}
		for (final CityState city : state.players) {
			if (buildScore >= 50 && city.statistics[4][state.playerScores[0]] >= 75
					&& city.statistics[12][state.playerScores[0]] >= 75) {
				alive = 1;
				last = city.getIndex();
			}
		}
		if (alive == 1) {
			state.deaths = last;
		}
	}
}
