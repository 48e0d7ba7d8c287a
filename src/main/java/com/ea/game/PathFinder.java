/*
 * Queues path requests in a ring buffer and answers them one at a time with an A* search over the
 * TileMap collision grid, which runs in slices of about 70 ms per update() call. A caller gets a
 * request offset from requestPath, polls getState until it reads 2 or -1, then reads the route
 * with copyPath from the pathData row for that offset. While searching, visited cells are marked
 * by setting the top bit of their collisionData byte, and clearMarks removes those marks when the
 * search ends. Rectangular regions can reject a request up front. reset must run before first use,
 * because it is what allocates pathData.
 */
package com.ea.game;

import com.ea.sdk.ResourceStream;
import java.io.IOException;

public class PathFinder implements LayoutConstants {
	// Request queue, 6 shorts per entry: state, start x, start y, end x, end y, path length
	static short[] nodes = new short[1440 >> 1];
	/**
	 * head is the offset of the entry being served and tail the offset of the last one added. Both
	 * step by 6 and wrap at 720, so the ring has 120 entries, and one of them always stays empty
	 * so that a full ring can be told from an empty one.
	 */
	static int head = 0;
	static int tail = 0;
	/**
	 * One 256-byte row per ring entry, picked as offset / 6, holding the route as x, y byte pairs
	 * running from goal back to start.
	 */
	static byte[][] pathData;
	public static boolean searching = false;
	public static boolean cancelled = false;
	// Search nodes, 4 shorts per entry: cell index, f, h, parent node
	public static short[] nodeData = new short[64000 >> 1];
	public static int nodeCount = 0;
	/**
	 * Holds nodeData offsets (node number times 4), unsorted, for up to 1600 open nodes.
	 */
	public static short[] openList = new short[3200 >> 1];
	public static int openCount = 0;
	public static int startX = 0;
	public static int startY = 0;
	public static int startIndex = 0;
	public static int goalX = 0;
	public static int goalY = 0;
	public static int goalIndex = 0;

	/**
	 * Drops and reallocates the queue and path buffers, so every pending request and stored route
	 * is lost; it clears the regions too.
	 */
	public static void reset() {
		nodes = (short[]) null;
		PathFinder.head = 0;
		PathFinder.tail = 0;
		PathFinder.searching = false;
		PathFinder.cancelled = false;
		PathFinder.openCount = 0;
		PathFinder.nodeCount = 0;
		if (pathData != null) {
			for (int i = 0; i < 120; ++i) {
				pathData[i] = (byte[]) null;
			}

			pathData = (byte[][]) null;
		}

		System.gc();
		PathFinder.nodes = new short[1440 >> 1];
		PathFinder.pathData = new byte[120][256];
		resetRegions();
	}

	/**
	 * Called repeatedly. It either continues the running search, or advances head past released
	 * (-1) entries and starts the next waiting one; an exception during the search drops the
	 * current request.
	 */
	public static void update() {
		if (PathFinder.searching) {
			try {
				search();
			} catch (final Exception exception) {
				cancel();
				release(PathFinder.head);
			}

		} else if (PathFinder.head != PathFinder.tail) {
			// head is moved before it is checked, because it still points at the entry served
			// last.
			do {
				PathFinder.head = (PathFinder.head + 6) % (1440 >> 1);
			} while ((PathFinder.nodes[PathFinder.head + 0] == -1)
					&& (PathFinder.head != PathFinder.tail));

			if (PathFinder.nodes[PathFinder.head + 0] != -1) {
				startSearch(PathFinder.head);
			}

		}
	}

	/**
	 * Returns the new entry's offset, or -1 when the ring is full or both points lie in regions
	 * with different region values. For example, values 3 and 5 reject the request, while a point
	 * outside every region (-1) never causes a rejection. The state starts at 0 and the path
	 * length at -1.
	 */
	public static int requestPath(final int startPixelX, final int startPixelY,
			final int endPixelX, final int endPixelY) {
		final int startRegion = findRegion(startPixelX, startPixelY);
		final int endRegion = findRegion(endPixelX, endPixelY);
		if ((startRegion != -1) && (endRegion != -1) && (startRegion != endRegion)) {
			return -1;
		} else {
			int index = (PathFinder.tail + 6) % (1440 >> 1);
			if (index == PathFinder.head) {
				return -1;
			} else {
				PathFinder.tail = (short) index;
				PathFinder.nodes[index + 0] = 0;
				PathFinder.nodes[index + 1] = (short) startPixelX;
				PathFinder.nodes[index + 2] = (short) startPixelY;
				PathFinder.nodes[index + 3] = (short) endPixelX;
				PathFinder.nodes[index + 4] = (short) endPixelY;
				PathFinder.nodes[index + 5] = -1;
				return index;
			}
		}
	}

	/**
	 * A request still waiting (state 0) is edited in place and keeps its queue position. Any other
	 * state releases it and queues a new entry, so callers must keep the returned offset.
	 */
	public static int updateRequest(final int requestIndex, final int startPixelX,
			final int startPixelY, final int endPixelX, final int endPixelY) {
		if ((requestIndex >= 0) && (requestIndex < (1440 >> 1))) {
			if (PathFinder.nodes[requestIndex + 0] == 0) {
				PathFinder.nodes[requestIndex + 1] = (short) startPixelX;
				PathFinder.nodes[requestIndex + 2] = (short) startPixelY;
				PathFinder.nodes[requestIndex + 3] = (short) endPixelX;
				PathFinder.nodes[requestIndex + 4] = (short) endPixelY;
				return requestIndex;
			} else {
				release(requestIndex);
				return requestPath(startPixelX, startPixelY, endPixelX, endPixelY);
			}
		} else {
			return -1;
		}
	}

	/**
	 * Releasing the entry under search (state 1) also sets cancelled, which stops search on its
	 * next loop pass.
	 */
	public static void release(final int requestIndex) {
		if (PathFinder.nodes[requestIndex + 0] == 1) {
			cancel();
		}

		PathFinder.nodes[requestIndex + 0] = -1;
	}

	public static int getState(final int requestIndex) {
		return PathFinder.nodes[requestIndex + 0];
	}

	/**
	 * Copies the last cmds.length bytes of the stored route, which are the pairs nearest the start
	 * cell, and returns the offset of the last copied pair. Example: a length of 10 with cmds of 6
	 * gives start 4, copies bytes 4 to 9 and returns 4. With a length of -1 nothing is copied and
	 * -2 is returned.
	 */
	public static int copyPath(final int requestIndex, final byte[] cmds) {
		int offset = 0;
		int i = 0;
		final byte[] path = pathData[requestIndex / 6];
		final int maxSteps = cmds.length;
		int start = 0;
		if (PathFinder.nodes[requestIndex + 5] > maxSteps) {
			start = PathFinder.nodes[requestIndex + 5] - maxSteps;
		}

		for (i = start; i < PathFinder.nodes[requestIndex + 5]; ++offset) {
			cmds[offset] = path[i];
			++i;
		}

		return offset - 2;
	}

	/**
	 * Pixel coordinates become cells by dividing by 8. Both ends are then moved to the cell
	 * reported by TileMap.findOpenCell, and the request is released if either call fails. When
	 * both ends land on one cell, the state goes straight to 2 and no route is written.
	 */
	public static void startSearch(final int requestIndex) {
		PathFinder.nodes[requestIndex + 0] = 1;
		PathFinder.startX = PathFinder.nodes[requestIndex + 1] / 8;
		PathFinder.startY = PathFinder.nodes[requestIndex + 2] / 8;
		PathFinder.startIndex = (PathFinder.startY * TileMap.collisionWidth) + PathFinder.startX;
		PathFinder.goalX = PathFinder.nodes[requestIndex + 3] / 8;
		PathFinder.goalY = PathFinder.nodes[requestIndex + 4] / 8;
		final boolean start = TileMap.findOpenCell(PathFinder.startX, PathFinder.startY, 7);
		if (!start) {
			release(requestIndex);
			return;
		} else {
			PathFinder.startX = TileMap.targetX;
			PathFinder.startY = TileMap.targetY;
			PathFinder.startIndex = (PathFinder.startY * TileMap.collisionWidth) + PathFinder.startX;
			final boolean end = TileMap.findOpenCell(PathFinder.goalX, PathFinder.goalY, 7);
			if (!end) {
				release(requestIndex);
				return;
			} else {
				PathFinder.goalX = TileMap.targetX;
				PathFinder.goalY = TileMap.targetY;
				PathFinder.goalIndex = (PathFinder.goalY * TileMap.collisionWidth) + PathFinder.goalX;
				if (PathFinder.startIndex == PathFinder.goalIndex) {
					PathFinder.nodes[requestIndex + 0] = 2;
					return;
				}
				beginSearch();
			}
		}
	}

	public static void beginSearch() {
		PathFinder.searching = true;
		PathFinder.cancelled = false;
		// The start node gets f and h of 0 and parent -1, the value that ends buildPath's walk.
		addToOpen(addNode(PathFinder.startIndex, 0, 0, -1));
	}

	private static void cancel() {
		PathFinder.cancelled = true;
	}

	public static void clearMarks() {
		PathFinder.openCount = 0;
		// Turns the node count into a short offset so the loop can step 4 shorts per node.
		// Clearing bit 7 of each visited cell leaves the grid unmarked for the next search.
		PathFinder.nodeCount <<= 2;

		for (int i = 0; i < PathFinder.nodeCount; i += 4) {
			if ((PathFinder.nodeData[i + 0] & '\uffff') < TileMap.collisionCount) {
				TileMap.collisionData[PathFinder.nodeData[i + 0] & '\uffff'] = (byte) (TileMap.collisionData[PathFinder.nodeData[i
						+ 0]
						& '\uffff'] & 127);
			}
		}

		PathFinder.nodeCount = 0;
	}

	public static void search() {
		int neighborIndex = -1;
		int node = -1;
		long lastTime = -1L;
		long currentTime = 0L;
		// Time budget in milliseconds for one call
		long budget = 70L;
		final int nodeSpacing = 7;

		// Each pass subtracts the time since the previous pass from the budget. When the budget
		// drops below zero the method returns with searching still true, and the next update()
		// call resumes with the open list as it was left.
		while (PathFinder.searching) {
			if (PathFinder.cancelled) {
				PathFinder.searching = false;
				PathFinder.cancelled = false;
				break;
			}

			currentTime = System.currentTimeMillis();
			if (lastTime != -1) {
				budget -= (currentTime - lastTime);
			}

			if (budget < 0)
				break;

			lastTime = currentTime;
			neighborIndex = -1;
			node = -1;
			int lowestOpenIndex = findLowestOpen();

			// An empty open list means the goal cannot be reached, so the request is released and
			// its state becomes -1.
			if (lowestOpenIndex == -1) {
				cancel();
				release(PathFinder.head);
				continue;
			}

			int currentNode = popOpen(lowestOpenIndex);
			if ((PathFinder.nodeData[currentNode + 0] & '\uffff') >= TileMap.collisionCount) {
				cancel();
				release(PathFinder.head);
				continue;
			}

			// Setting the top bit closes the cell, so the neighbor test below skips it from then
			// on.
			TileMap.collisionData[PathFinder.nodeData[currentNode + 0] & '\uffff'] |= -128;
			int currentIndex = PathFinder.nodeData[currentNode + 0] & '\uffff';
			if (currentIndex == PathFinder.goalIndex) {
				// buildPath sets cancelled, so the next pass ends the loop and clearMarks runs.
				buildPath(currentNode);
				continue;
			}

			short h = PathFinder.nodeData[currentNode + 2];
			// nodeData stores f rather than g, so g is recovered as f minus h.
			int g = PathFinder.nodeData[currentNode + 1] - h;
			int currentX = currentIndex % TileMap.collisionWidth;
			int currentY = currentIndex / TileMap.collisionWidth;
			// Starts at the up-left neighbor, advances once per column, then jumps by width - 3 to
			// reach the next row's left neighbor. With width 10 and cell 25 it visits 14, 15, 16,
			// then 24, 25 (skipped), 26, then 34, 35, 36.
			neighborIndex = (currentIndex - TileMap.collisionWidth) - 1;

			for (int i = -1; i < 2; ++i) {
				for (int j = -1; j < 2; ++j) {
					if (j != 0 || i != 0) {
						int nx = currentX + j;
						int ny = currentY + i;
						// A neighbor is taken only if it is inside the grid, not closed, and its
						// low seven collision bits are 4 or less.
						if (nx >= 0 && ny >= 0 && nx < TileMap.collisionWidth
								&& ny < TileMap.collisionHeight && neighborIndex >= 0
								&& neighborIndex < TileMap.collisionCount
								&& (TileMap.collisionData[neighborIndex] & -128) == 0
								&& (TileMap.collisionData[neighborIndex] & 127) <= 4) {
							int newG = 0;
							// Diagonal steps cost 7 and straight steps 5, and the heuristic is 7
							// times the larger of the x and y distances to the goal.
							if (j != 0 && i != 0) {
								newG = g + 7;
							} else {
								newG = g + 5;
							}

							int newH = nodeSpacing * Math.max(Math.abs(nx - PathFinder.goalX),
									Math.abs(ny - PathFinder.goalY));
							int nodeInOpen = findOpenIndex(neighborIndex);
							// A cell that is already open keeps its node, and takes the new f, h
							// and parent only when they are cheaper.
							if (nodeInOpen != -1) {
								int nodeIndex = PathFinder.openList[nodeInOpen];
								if (PathFinder.nodeData[nodeIndex + 1] > newG + newH) {
									PathFinder.nodeData[nodeIndex + 1] = (short) (newG + newH);
									PathFinder.nodeData[nodeIndex + 2] = (short) newH;
									PathFinder.nodeData[nodeIndex + 3] = (short) currentNode;
								}
							} else {
								node = addNode(neighborIndex, newG + newH, newH, currentNode);
								if (node != -1) {
									addToOpen(node);
								}
							}
						}
					}
					++neighborIndex;
				}

				neighborIndex += TileMap.collisionWidth - 3;
			}
		}

		if (!PathFinder.searching) {
			clearMarks();
		}
	}

	/**
	 * Walks parent links from the goal node to the start, writing x and y as bytes (values above
	 * 255 wrap) and keeping only the points where the direction changes. Example: cells walked as
	 * (5,5), (6,5), (7,5), (7,6) are stored as (5,5), (7,5), (7,6), because the step to (7,5)
	 * repeats direction (1,0) and overwrites (6,5). Writing stops at 256 bytes, so a longer route
	 * loses its start end.
	 */
	public static void buildPath(final int endNode) {
		PathFinder.nodes[PathFinder.head + 0] = 2;
		cancel();
		final byte[] path = pathData[PathFinder.head / 6];
		int offset = 0;
		int pCurrent = endNode;
		int lastX = 0;
		int lastY = 0;

		while (true) {
			while (pCurrent != -1) {
				final int index = PathFinder.nodeData[pCurrent + 0] & '\uffff';
				final int rx = index % TileMap.collisionWidth;
				final int ry = index / TileMap.collisionWidth;
				path[offset] = (byte) (rx & 255);
				path[offset + 1] = (byte) (ry & 255);
				int gx;
				if (offset == 2) {
					gx = path[offset - 2] & 255;
					final int gy = path[offset - 1] & 255;
					lastX = rx - gx;
					lastY = ry - gy;
				} else if (offset > 2) {
					gx = path[offset - 2] & 255;
					int gy = path[offset - 1] & 255;
					final int dx = rx - gx;
					final int dy = ry - gy;
					// Same direction as the previous step: replace the last point
					if ((dx == lastX) && (dy == lastY)) {
						path[offset - 2] = (byte) (rx & 255);
						path[offset - 1] = (byte) (ry & 255);
						offset -= 2;
					} else {
						lastX = dx;
						lastY = dy;
						path[offset] = (byte) (rx & 255);
						path[offset + 1] = (byte) (ry & 255);
					}
				}

				offset += 2;
				if (offset >= 256) {
					PathFinder.nodes[PathFinder.head + 5] = (short) offset;
					return;
				}

				pCurrent = PathFinder.nodeData[pCurrent + 3];
			}

			PathFinder.nodes[PathFinder.head + 5] = (short) offset;
			return;
		}
	}

	/**
	 * Returns the node's offset in nodeData (node number times 4), the form used for parents and
	 * open-list entries. At 8000 nodes the array is full and the current request is dropped.
	 */
	public static int addNode(final int index, final int f, final int h, final int parent) {
		if (PathFinder.nodeCount >= 8000) {
			cancel();
			release(PathFinder.head);
			return -1;
		} else {
			final int p = PathFinder.nodeCount << 2;
			PathFinder.nodeData[p + 0] = (short) (index & '\uffff');
			PathFinder.nodeData[p + 1] = (short) f;
			PathFinder.nodeData[p + 2] = (short) h;
			PathFinder.nodeData[p + 3] = (short) parent;
			++PathFinder.nodeCount;
			return p;
		}
	}

	/**
	 * At 1600 entries the current request is released instead; since its state is 1, that also
	 * cancels the search.
	 */
	public static int addToOpen(final int p) {
		if (PathFinder.openCount >= (3200 >> 1)) {
			release(PathFinder.head);
			return -1;
		} else {
			PathFinder.openList[PathFinder.openCount++] = (short) p;
			return PathFinder.openCount - 1;
		}
	}

	/**
	 * Returns the position in openList, not the node offset, of the entry with the lowest f; a
	 * lower h breaks ties.
	 */
	public static int findLowestOpen() {
		int min = -1;
		short minF = 0;
		short minH = 0;

		for (int i = 0; i < PathFinder.openCount; ++i) {
			final short p = PathFinder.openList[i];
			final short h = PathFinder.nodeData[p + 2];
			final short f = PathFinder.nodeData[p + 1];
			if ((min == -1) || (f < minF) || ((f == minF) && (h < minH))) {
				minH = h;
				minF = f;
				min = i;
			}
		}

		return min;
	}

	public static int findOpenIndex(final int index) {
		for (int i = PathFinder.openCount - 1; i >= 0; --i) {
			if ((PathFinder.nodeData[PathFinder.openList[i] + 0] & '\uffff') == index) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Fills the gap with the last entry, so list order is not kept; findLowestOpen scans every
	 * entry anyway.
	 */
	public static int popOpen(final int openIndex) {
		final short i = PathFinder.openList[openIndex];
		if (PathFinder.openCount > 1) {
			PathFinder.openList[openIndex] = PathFinder.openList[PathFinder.openCount - 1];
		}

		--PathFinder.openCount;
		return i;
	}

	// Regions, 6 shorts per entry: id, left, top, right, bottom, region value
	static short[] regions = new short[120 >> 1];
	static int regionCount;

	static void resetRegions() {
		regionCount = 0;
	}

	/**
	 * Reads the id, left, top, width and height as shorts and the region value as an unsigned
	 * byte.
	 */
	static void readRegion(final ResourceStream resourceStream) throws IOException {
		final int rid = resourceStream.readShort();
		final int rx = resourceStream.readShort();
		final int ry = resourceStream.readShort();
		final int rw = resourceStream.readShort();
		final int rh = resourceStream.readShort();
		final int dir = resourceStream.read() & 255;
		addRegion(rid, rx, ry, rw, rh, dir);
	}

	/**
	 * Right and bottom are stored as left plus width and top plus height. With findRegion's
	 * inclusive test, a region at x 10 with width 20 matches x from 10 to 30.
	 */
	static void addRegion(final int rid, final int rx, final int ry, final int rw, final int rh,
			final int dir) {
		final int r = regionCount * 6;
		regions[r + 0] = (short) rid;
		regions[r + 1] = (short) rx;
		regions[r + 2] = (short) ry;
		regions[r + 3] = (short) (rx + rw);
		regions[r + 4] = (short) (ry + rh);
		regions[r + 5] = (short) dir;
		++regionCount;
	}

	/**
	 * The region is matched by id; an unknown id changes nothing.
	 */
	static void updateRegion(final int rid, final int rx, final int ry, final int rw, final int rh,
			final int dir) {
		for (int i = 0, c = regionCount * 6; i < c; i += 6) {
			if (regions[i + 0] == rid) {
				regions[i + 1] = (short) rx;
				regions[i + 2] = (short) ry;
				regions[i + 3] = (short) (rx + rw);
				regions[i + 4] = (short) (ry + rh);
				regions[i + 5] = (short) dir;
				return;
			}
		}

	}

	/**
	 * Returns the region value of the first rectangle that contains the point, or -1 if none does.
	 */
	static int findRegion(final int rx, final int ry) {
		int rid = -1;

		for (int i = 0, c = regionCount * 6; i < c; i += 6) {
			if ((rx >= regions[i + 1]) && (rx <= regions[i + 3]) && (ry >= regions[i + 2])
					&& (ry <= regions[i + 4])) {
				rid = regions[i + 5];
				break;
			}
		}

		return rid;
	}
}
