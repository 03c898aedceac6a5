package net.syretra.engine.core.audio.midi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.SysexMessage;
import javax.sound.midi.Track;

/**
 * Converts Extended MIDI (XMI: IFF chunks FORM XDIR, CAT XMID, FORM XMID with TIMB and EVNT) into a
 * standard MIDI file (format 0). XMI delays count fixed 120 Hz ticks and note-ons carry their
 * duration instead of a note-off, so the result uses 60 ticks per quarter at 120 bpm and gets a
 * note-off for each note. Loop controllers (116/117) are kept as they are.
 */
public final class MidiConverter {

	private MidiConverter() {
	}

	/**
	 * Returns the standard MIDI file of sequence number seq (0 based). Broken or missing data
	 * throws InvalidMidiDataException.
	 */
	public static byte[] convert(byte[] xmi, int seq) throws IOException, InvalidMidiDataException {
		try {
			ByteBuffer events = findSequence(ByteBuffer.wrap(xmi), seq);
			if (events == null) {
				throw new InvalidMidiDataException("No XMI sequence " + seq);
			}
			Sequence sequence = new Sequence(Sequence.PPQ, 60);
			Track track = sequence.createTrack();
			// 500000 microseconds per quarter: 120 bpm * 60 ticks = 120 ticks per second
			track.add(new MidiEvent(new MetaMessage(0x51, new byte[] { 0x07, (byte) 0xA1, 0x20 }, 3), 0));
			readEvents(events, track);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			MidiSystem.write(sequence, 0, out);
			return out.toByteArray();
		} catch (BufferUnderflowException | IndexOutOfBoundsException | IllegalArgumentException e) {
			throw new InvalidMidiDataException("Broken XMI data: " + e);
		}
	}

	/**
	 * Walks the top-level chunks and returns the EVNT data of the seq-th FORM XMID, either alone or
	 * inside a CAT XMID; null when there are fewer sequences.
	 */
	private static ByteBuffer findSequence(ByteBuffer in, int seq) throws InvalidMidiDataException {
		int count = 0;
		while (in.remaining() >= 8) {
			String id = readId(in);
			ByteBuffer body = chunk(in);
			String type = body.remaining() >= 4 ? readId(body) : "";
			if (id.equals("FORM") && type.equals("XMID")) {
				if (count++ == seq) {
					return events(body);
				}
			} else if (id.equals("CAT ") && type.equals("XMID")) {
				while (body.remaining() >= 12) {
					String inner = readId(body);
					ByteBuffer form = chunk(body);
					if (inner.equals("FORM") && readId(form).equals("XMID") && count++ == seq) {
						return events(form);
					}
				}
			}
		}
		return null;
	}

	private static ByteBuffer events(ByteBuffer form) throws InvalidMidiDataException {
		while (form.remaining() >= 8) {
			String id = readId(form);
			ByteBuffer body = chunk(form);
			if (id.equals("EVNT")) {
				return body;
			}
		}
		throw new InvalidMidiDataException("XMI sequence without EVNT chunk");
	}

	private static void readEvents(ByteBuffer in, Track track) throws InvalidMidiDataException {
		long tick = 0;
		while (in.hasRemaining()) {
			int status = in.get() & 0xFF;
			// Bytes below 0x80 before an event are delays, summed up
			if (status < 0x80) {
				tick += status;
				continue;
			}
			int command = status & 0xF0;
			if (command == ShortMessage.NOTE_ON) {
				int key = in.get(), velocity = in.get();
				long duration = readVarLength(in);
				track.add(new MidiEvent(new ShortMessage(status, key, velocity), tick));
				track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF | (status & 0x0F), key, 0), tick + duration));
			} else if (command == ShortMessage.PROGRAM_CHANGE || command == ShortMessage.CHANNEL_PRESSURE) {
				track.add(new MidiEvent(new ShortMessage(status, in.get(), 0), tick));
			} else if (command < 0xF0) {
				track.add(new MidiEvent(new ShortMessage(status, in.get(), in.get()), tick));
			} else if (status == 0xFF) {
				int type = in.get() & 0xFF;
				byte[] data = new byte[readLength(in)];
				in.get(data);
				if (type == 0x2F) {
					track.add(new MidiEvent(new MetaMessage(type, data, data.length), tick));
					return;
				}
				// XMI timing is fixed at 120 Hz, so its tempo events are left out
				if (type != 0x51) {
					track.add(new MidiEvent(new MetaMessage(type, data, data.length), tick));
				}
			} else if (status == 0xF0 || status == 0xF7) {
				byte[] data = new byte[readLength(in) + 1];
				data[0] = (byte) status;
				in.get(data, 1, data.length - 1);
				track.add(new MidiEvent(new SysexMessage(data, data.length), tick));
			} else {
				throw new InvalidMidiDataException("Invalid XMI event " + status);
			}
		}
	}

	private static long readVarLength(ByteBuffer in) {
		long value = 0;
		int b;
		do {
			b = in.get() & 0xFF;
			value = (value << 7) | (b & 0x7F);
		} while ((b & 0x80) != 0);
		return value;
	}

	/** A data length, which must lie within the remaining bytes. */
	private static int readLength(ByteBuffer in) throws InvalidMidiDataException {
		long length = readVarLength(in);
		if (length > in.remaining()) {
			throw new InvalidMidiDataException("XMI event exceeds data");
		}
		return (int) length;
	}

	private static String readId(ByteBuffer in) {
		byte[] id = new byte[4];
		in.get(id);
		return new String(id, java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	/**
	 * Returns the body of the chunk whose id was just read (big-endian length) and moves past it,
	 * including the pad byte of odd lengths.
	 */
	private static ByteBuffer chunk(ByteBuffer in) throws InvalidMidiDataException {
		int length = in.getInt();
		if (length < 0 || length > in.remaining()) {
			throw new InvalidMidiDataException("XMI chunk exceeds data");
		}
		ByteBuffer body = in.slice();
		body.limit(length);
		in.position(Math.min(in.limit(), in.position() + length + (length & 1)));
		return body;
	}
}
