/*
 * Builds one of each typed reader over a single TileData, so callers get named views of the same
 * tile fields.
 */
package net.syretra.game.serflings.action;

import net.syretra.game.serflings.logic.task.TileData;

/**
 * Bundles all readers that share the same tile data.
 */
public final class AccessorSet {
	public PositionReader position;
	public OutputReader output;
	public HeightReader height;
	public ProductionReader production;
	public CountReader count;
	public WorkerReader worker;
	public AmountReader amount;
	public StorageReader storage;
	public EnergyReader energy;
	public CoordinateReader coordinates;
	public LocationReader location;
	
	/**
	 * Every reader receives the same TileData reference, so their fields overlap: setOutput,
	 * setAmount and setFood all write tagA, and setInput, setRequest and setTarget all write lowA
	 * and lowB, so a write through one reader shows up in the others.
	 */
	public AccessorSet(TileData world) {
		position = new PositionReader(world);
		output = new OutputReader(world);
		height = new HeightReader(world);
		production = new ProductionReader(world);
		count = new CountReader(world);
		worker = new WorkerReader(world);
		amount = new AmountReader(world);
		storage = new StorageReader(world);
		energy = new EnergyReader(world);
		coordinates = new CoordinateReader(world);
		location = new LocationReader(world);
	}
}
