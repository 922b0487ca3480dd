/*
 * Runs a side-scrolling level. loadLevelData reads this level's records from /Levels.bin into the
 * static actors pool, buildSlots lays out the breakable slot sprites, and resetLevel places the
 * hero. Each update call moves bullets, picks the actor range near the hero with findNearest, then
 * runs updateActor on that range, on the trailing extra entries and finally on the hero. Every
 * fourth tick it also runs slot and actor collisions and respawns gate guards. paint draws slots,
 * trail, actors, the panel and messages, and its paintActor sets the onScreen flags that the next
 * update uses to fill drawList. The key handlers change the hero's state, phase and score between
 * ticks, and spawnActor reuses free entries for effects, shots and agents.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs one level: loads it, moves every actor each tick, resolves collisions and paints.
 * Throughout, an actor's y grows downward on a 128-wide view, and type 99 marks a free entry in
 * actors.
 */
public class LevelScreen{
	
	/**
	 * Direction of the paused pan in the hero branch. True pans back toward scroll 0 and false
	 * pans forward to the end of segment 0; it flips at each end. Being static, it is shared by
	 * every instance.
	 */
	static boolean turning = false;
	/**
	 * painting is false from the start of paint() until it returns, including the early return
	 * when paused.
	 */
	static boolean painting = true;  //Synchronisation doit être commune à toutes les instances de celle-ci
	/**
	 * updating is false from the first line of update() until its last.
	 */
	static boolean updating = true;
		
	/**
	 * Tick counter, advanced once per update(). elapsedTime, startTime, bulletTime and the
	 * keyCount of type 21 all hold values of it.
	 */
	long tick=0;
	/**
	 * Advances one actor by one tick, dispatching on its type. Non-hero branches put living
	 * visible actors into drawList and moving projectiles into activeList; collideWithSlots reads
	 * both later in the same update. The hero branch also drives scrolling, the vertical follow,
	 * energy drain, the ground check and the debris of destroyed segments.
	 */
	private void updateActor(short index){
		GameState ga = actors[index];
		byte type = ga.type;

		switch (type)
		{
			case 0: // hero
				if (!paused)
				{
					// muzzleFlash is set by fire() together with hero.startTime, so the flash
					// lasts about two ticks.
					if (muzzleFlash && hero.startTime + 2 < tick)
					{
						muzzleFlash = false;
					}

					// The hero's states: 1 flying, 2 stopped, 4 dying, 12 dead.
					// States 5 to 11 are the manoeuvres handled below. Timed animation steps run
					// only here.
					if (tick - hero.elapsedTime > hero.bonus)
					{

						// Climbing phases 13, 14 and 15 carry scores -3, -2 and -1, as set by
						// pressUp. Each timed step adds 1 to score and moves one phase toward
						// level flight, with 15 wrapping to 11 at score 0. Dive phases 16 to 18
						// are not undone here.
						if (hero.state == 1)
						{
							if (hero.phase >= 13 && hero.phase <= 15)
							{
								hero.elapsedTime = tick;
								hero.score++;	
								if (hero.phase==15) hero.phase = 11;
								else hero.phase++;
							}

						}
						else if (hero.state == 6)
						{

							// State 6 is the turn begun by pressRight or pressLeft at state 5
							// phase 9, entered at phase 20. bonus 0 makes each phase last one
							// tick: phases up to 22 bleed speed toward 3, phase 23 decides, and
							// phases 24 to 26 build speed back up.
							hero.elapsedTime = tick;
							hero.bonus = 0;
							if (hero.phase < 27)
							{
								hero.phase++;
								if (hero.phase < 23)
								{
									speed = speed > 3 ? speed - 1 : 3;	
								}
								else if (hero.phase == 23)
								{
									// lastAction is -3 or -4 from the press handler that began the
									// turn. The turn goes on only if a key is pending and it
									// differs from lastAction; cursor then points the new way at
									// speed 3. Otherwise the hero goes into state 7 at phase 33.
									if (game.keyPending && lastAction != game.lastKey)
									{
										speed = 3;
										hero.cursor = (facingRight) ? 1 : -1;							
									}
									else
									{
										hero.phase = 33;
										hero.offset = facingRight ? 8192 : 0;
										hero.state = 7;																				
									}
								}
								else if (hero.phase > 23)
								{
									// Example: from speed 3 at phase 23, the steps to phases 24,
									// 25 and 26 raise it to 4, 5 and 6; phase 27 then ends the
									// turn.
									speed = speed < MAX_SPEED ? speed + 1 : MAX_SPEED;
								}
							}
							else if (hero.phase == 27)
							{ 
								// end of turn
								hero.phase = 11; 			
								hero.bonus = 0;				
								hero.state = 1;
								hero.offset = facingRight ? 8192 : 0;																	
							}

						}
						else if (hero.state == 7)
						{
							hero.elapsedTime = tick;
							hero.bonus = 0;
							// A trace from state 6 with the offset set there: at 33 the offset
							// matches facingRight, so phase 23 with offset 90. Then 33 again with
							// the opposite offset, then 34, 35 (0x4000 is ORed into offset), 4,
							// and finally state 1 at phase 11 with offset chosen from facingRight.
							if (hero.phase == 33)
							{
								if ((facingRight) && hero.offset == 8192 
									|| (!facingRight) && hero.offset == 0)
								{
									hero.phase = 23;
									hero.offset = 90;
								}
								else hero.phase = 34;
							}
							else 
								if (hero.phase == 23)
								{
									hero.phase = 33;
									hero.offset = facingRight ? 0 : 8192;
								}
								else
									if (hero.phase == 34)
									{
										hero.phase = 35;
									}
									else
										if (hero.phase == 35)
										{
											hero.phase = 4;                                           
											hero.offset = 16384 | hero.offset;                                
										}
										else if (hero.phase == 4)
										{
											hero.state = 1;
											hero.offset = facingRight ? 0 : 8192;
											hero.phase = 11; 
										}
						}
						else if (hero.state == 5)
						{
							hero.elapsedTime = tick;
							// State 5 waits 2 ticks per step until the phase drops below 9, then 0
							// ticks. Phase 9 is the window in which pressRight, pressLeft or
							// pressDown can branch into states 6 or 8.
							hero.bonus = 2;

							// Phases 13 and 14 step up with score, 17 and 18 step down, and 15 or
							// 16 resets to 10 with score 0. From 10 the phase counts down to 0,
							// and then the hero returns to level flight at phase 11.
							if (hero.phase < 15 && hero.phase >= 13) {hero.phase++; hero.score++; }
							else 							
								if (hero.phase > 16 && hero.phase <= 18) {hero.phase--; hero.score--; }
								else 								
								if ( hero.phase == 15 || hero.phase == 16) {hero.phase = 10; hero.score = 0;}
								else if (hero.phase > 0) 
									{
										hero.phase--;
										if (hero.phase < 9) hero.bonus = 0;
									}
									else
									{
										hero.phase = 11;
										hero.state = 1;
									}

						}
						else if (hero.state == 8)
						{						
							hero.elapsedTime = tick;
							// State 8 is a fixed sequence: 28, 29, 16, 5, 15, 14, 18, 16.
							// pressDown enters it with score 0, so the first pass through phase
							// 16 takes the else branch. Phase 18 sets score to 1, so the second
							// pass through 16 returns to state 1.
							if (hero.phase == 28)
							{
								// Within the sequence y gains 34 in all (6, 4, 6, 4, 5, 5, 3 and
								// 1), against the 5 pressDown removed. Facing right, x changes by
								// -3, -4, +2, +4 and +7.
								hero.phase = 29;

								speed = speed > 3 ? speed - 1 : 3;

								hero.y+= 6;
								if (facingRight) hero.x -= 3;
								else hero.x += 3;
							}
							else if (hero.phase == 29)
							{

								hero.phase = 16;
								hero.x += 0;
								hero.y += 4;
								if (facingRight) hero.offset = 8282;
								else hero.offset = 90;
							}
							else if (hero.phase == 16)
							{
								// bonus 3 delays the first timed step after returning to flight by
								// three extra ticks.
								if (hero.score > 0)
								{
									hero.y++;
									hero.x += 0;
									hero.phase = 11;
									hero.state = 1;
									hero.bonus = 3;
									hero.score = 0;
								}
								else
								{
									hero.phase = 5;
									hero.y += 6;
									if (facingRight) { hero.offset = 90; hero.x -= 4; }
									else { hero.x += 4; hero.offset = 8282; }
									speed = 3;
									hero.cursor = (facingRight) ? 1 : -1;
								}
							}
							else if (hero.phase == 5)
							{
								hero.y += 4;
								hero.phase = 15;
								if (facingRight) { hero.x += 2; hero.offset = 8282; }
								else { hero.x -= 2; hero.offset = 90; }									
								speed = speed < MAX_SPEED ? speed + 1 : MAX_SPEED;
							}
							else if (hero.phase == 15)
							{
								hero.phase = 14;
								hero.x += 0;
								hero.y += 5;
								if (facingRight) hero.offset = 8282;
								else hero.offset = 90;

							}
							else if (hero.phase == 14)
							{
								hero.phase = 18;
								hero.y += 5;
								if (facingRight) { hero.x += 4; hero.offset = 8192; }
								else { hero.x -= 4; hero.offset = 0; }
							}
							else if (hero.phase == 18)
							{
								hero.phase = 16;
								hero.y += 3;
								if (facingRight) { hero.x += 7; }
								else { hero.x -= 7; }
								hero.score = 1;
							}
						}
						else if (hero.state == 4)
						{						
							// destroy sets phase 30 and bonus 3, so each step needs 4 ticks: 31,
							// 32, then state 12 about 12 ticks after death. startTime marks the
							// start of the 30-tick wait in the state 12 branch.
							hero.elapsedTime = tick;
							if (hero.phase < 32)
								hero.phase++;
							else
							{
								hero.state = 12;
								hero.cursor = 0;
								hero.score = 0;
								hero.startTime = tick;
							}
						}

					}

					// Descent state 10, entered from pressDown at phase 11 or from take-off state
					// 9. Every fourth tick y grows by score, except over a solid segment once the
					// hero has reached its threshold.
					if (hero.state == 10)
					{
						if ((tick & 3) == 0)
						{

							boolean solid = game.assets.hasSolidAt(hero.x); 
							int ai = game.assets.getSegmentIndex(ga.x, -128);
							if ( (solid && hero.y < thresholds[ai]) || !solid)
									hero.y += hero.score;
						
							if (solid)
							{
		
								// xf is the hero's height relative to the segment threshold:
								// negative above it, 0 exactly on it.
								int xf = hero.y - thresholds[ai];
								
								// Sitting exactly on the threshold while moving left, with segment
								// 0 standing and x between 150 and 80 short of segment 0's end,
								// starts braking state 11.
								if (xf == 0 && !destroyed[0] && hero.cursor < 0)
								{
									int xfin = game.assets.segmentStart[0] + game.assets.segmentLength[0];
									if (hero.x < xfin - 80 && hero.x > xfin - 150)
									{
										hero.state = 11;
									}
								}
								// Phase 12 is used within 15 of the threshold and 11 otherwise;
								// off any solid segment it is 11.
								if ((xf < 0? - xf : xf) > 15 )  hero.phase = 11;
								else hero.phase = 12;
							}
							else  hero.phase = 11;
						}
					}
					else if (hero.state == 9)
					{
						// Take-off from pressLeft. Every 10 ticks speed rises by one, and at
						// MAX_SPEED the hero enters descent state 10 with score 1. From speed 1
						// this takes at most 50 ticks.
						if (tick % 10 == 0)
						{
							speed = speed < MAX_SPEED ? speed + 1 : speed;
							if (speed == MAX_SPEED)
							{
								hero.state = 10;
								hero.score = 1;
							}
						}
					}
					else if (hero.state == 11)
					{
						// Braking: speed falls by one every 10 ticks. At 0 the hero is stopped in
						// state 2, where the refill and goal check below run.
						if (tick % 10 == 0)
						{
							if (speed == 0)
							{
								hero.state = 2;
								hero.score = 0;
								hero.cursor = 0;
							}
							else
								speed--;
						}
						
					}
					else if (hero.state == 2)
					{
						// While stopped, hull and energy refill by 1 per tick up to 100, and
						// reserve refills to the current weapon's ammoStarts entry. Example: a
						// hull at 40 is full after 60 ticks.
						hullPoints = hullPoints < 100 ? hullPoints + 1: 100;
						energy = energy < 100 ? energy + 1: 100;
						reserve = reserve < ammoStarts[weaponIndex] ? reserve + 1 : ammoStarts[weaponIndex];
																									
						// goalsMet is rechecked every tick while stopped. The level ends with
						// game.state 6 only when game.state is 0 and every goal is met.
						if (game.state == 0 && goalsMet ())
						{
							MainCanvas.stamp = MainCanvas.elapsed;							
							game.playSound (0, false);
							game.state = 6;							
							game.glow = 133252;
							game.wobble = 0;
						}									
					} 				
					else if (hero.state == 12)
					{
						// After 30 ticks dead, and only with lives left, the level resets. break
						// skips scrolling, collision and debris for the dead hero.
						if (hero.startTime + 30 < tick && game.lives > 0)
							resetLevel (-1);
						break;
					}
					else if ((tick & 1) == 0)
					{		
						// Every other tick score is added to y, so score acts as vertical
						// speed and a negative score climbs. With no energy left, pressDown is
						// forced each time.
						if (energy == 0)
						{
							pressDown();		
						}
						hero.y += hero.score;
					}
					// heroTrueX is the hero's centre measured from the view's left edge.
					int heroTrueX = hero.x - game.assets.scrollPos + (sprites[0].width >> 1);			

					// While flying, one extra scroll call in the direction of travel is made
					// whenever the centre is past 86 (moving left) or past 42 (moving right).
					// While dying or dead, the opposite call is made until the centre is back on
					// its side of 64.
					if (hero.cursor < 0)
					{
						if (hero.state != 12 && hero.state != 4)
						{
							if (heroTrueX < 86)
							{					
								game.assets.scrollBackward();					
							}
						}
						else if (heroTrueX > 64)
							game.assets.scrollForward();
					}
					else if (ga.cursor > 0)
					{
						if (hero.state != 12 && hero.state != 4)
						{
							if (heroTrueX > 42)
								game.assets.scrollForward();
						}
						else if (heroTrueX < 64)
							game.assets.scrollBackward();
					}	
						
					// Vertical follow: verticalOffset moves by one per tick to keep the hero's
					// top 25 units below the view's top.
					if (hero.y - game.assets.verticalOffset > 25)
					{
						game.assets.shiftVertical (1);
					}
					else if (ga.y - game.assets.verticalOffset < 25)
					{
						game.assets.shiftVertical (-1);
					}
					
					// Déplacement horizontal du héros
					for (int i = 0; i < speed; i++)
					{
						// Each unit of speed moves the hero one unit and scrolls once, so speed 6
						// moves the hero and the view 6 per tick together.
						hero.x += hero.cursor;
						if (hero.cursor < 0) 
							game.assets.scrollBackward ();
						else if (hero.cursor > 0) 
							game.assets.scrollForward ();
					}
					
					addTrailPoint ();						
						
					// The hero's frame and keyCount hold the level bounds widened by 256 (set in
					// loadLevelData). Flying past one in the direction of travel shows message 3
					// for the next 3000 of MainCanvas.elapsed.
					if ((hero.x > hero.keyCount && hero.cursor > 0) || (hero.x < hero.frame && hero.cursor < 0))
					{					
						messageKind = 3;
						messageUntil = MainCanvas.elapsed;
					}						
					
					if (hero.state == 4 || hero.state == 12) break;								
					
					// Collision héros / structure
					int tmpx = hero.x + (sprites[0].width >> 1) ;
					// Ground top is 128 - 8 × sprite width. For a width of 3 that is 104, so the
					// hero dies once y is above 90, because 90 + 14 = 104. Over a solid
					// segment the limit is lowered to its threshold + 15 if that is higher up.
					boolean solid = game.assets.hasSolidAt(tmpx);
					int yest = 128 - (game.assets.getSpriteWidth(tmpx) << 3);
					int ai = 0;
					if (solid)
					{
						ai = game.assets.getSegmentIndex(tmpx, -128);
						yest = thresholds[ai] + 15 < yest ? thresholds[ai] + 15: yest;					
					}
					if (hero.y + 14 > yest)
						destroy (0);
					
					// Energy drains by 1 every 40 ticks except while stopped or taking off, so a
					// full 100 lasts 4000 ticks. At 0 the branch above forces pressDown on every
					// other tick.
					if (hero.state != 2 && hero.state != 9 && (tick % 40 == 0)) { if (--energy <= 0) energy = 0;	}
					// The hero joins activeList so collideWithSlots tests it against slots and
					// against visible actors.
					activeList[activeCount++] = index;
																				
					// Gestion des fragments de structure
					for (int i = 0; i < game.assets.segmentCount; i++)
					{												
						// Debris of each destroyed segment. Off solid ground, every 5 ticks a
						// segment more than 256 away sinks by one via stepAnimation. Every 10
						// ticks the part of a segment inside the view throws 11 type 18 effects.
						// Over solid ground one debris effect is thrown every 4 ticks.
						int gx = 0;					
						if (destroyed[i])
						{
							if (!solid) { 
								// Gestion du mouvement de la structure à la verticale
								if (tick % 5 == 0)
								{
									int xDiff = 0;                                                            
									if (game.assets.segmentStart[i] > hero.x)
									{
										xDiff = game.assets.segmentStart[i] - hero.x;
									}
									else xDiff = hero.x - (game.assets.segmentStart[i] + game.assets.segmentLength[i]);
									
									if (xDiff > 256) 
									{	
										if(game.assets.stepAnimation(i))
										{
											// thresholds and the segment's actor y move down
											// together, so the hero's landing height follows the
											// sinking segment.
											thresholds[i]++;												
											actors[actorIds[i]].y++;
										}										
									}
								}
								
								if (tick % 10 == 0)
								{
									int xs = game.assets.segmentStart[i];
									int xe = game.assets.segmentLength[i] + xs;
									
									int xmin = 0;
									int xmax = 0;												
									// cp is the view's right edge.
									int cp = game.assets.scrollPos + 128;
									// xmin..xmax is the part of the segment inside the view. d
									// stays 0 when neither view edge lies strictly inside the
									// segment, for instance when the view covers it whole.
									if (game.assets.scrollPos > xs && game.assets.scrollPos < xe)
									{												
										xmin = game.assets.scrollPos;
										xmax = cp > xe ? xe : cp;
									}
									else if (cp > xs && cp < xe)
									{	
										xmin = game.assets.scrollPos > xs ? game.assets.scrollPos : xs;
										xmax = cp;
									}
									int d = xmax - xmin;
									if (d > 0 )
									{
										for (int j = 0; j < 10; j++)
											spawnActor((byte)18, true, xmin + randomBelow(d),  random.nextInt() % 10 + 108, -1);
										spawnActor((byte)18, true, xmax - randomBelow(d),  random.nextInt() % 10 + 108, -1);
									}												
								}											
							}
							else
							{
								if (tick % 4 == 0)
								{								
									// spawn debris
									int dx = -1;									
									if (game.assets.scrollPos < game.assets.segmentStart [i])
									{
										gx = game.assets.segmentStart [i];
										// Here the divisor is negative and the remainder is made
										// positive. An offset of 128 or more is not spawned, nor
										// is dx -1 when neither branch applied.
										dx = random.nextInt() % (game.assets.scrollPos - game.assets.segmentStart [i]);
										dx = dx < 0 ? -dx: dx;
									}
									else if (game.assets.segmentStart [i] + game.assets.segmentLength[i] > game.assets.scrollPos)
									{
										gx = game.assets.scrollPos;										
										dx = random.nextInt() % (game.assets.segmentStart [i] + game.assets.segmentLength[i] - game.assets.scrollPos);
										dx = dx < 0 ? -dx: dx;
									}

									if (dx >= 0 && dx < 128)
										spawnActor((byte)18, true, gx + dx,  random.nextInt() % 10 + 108, -1);							
								}							
							}
						}																			
					}
				}
				else if (turning)
				{
					// Paused: pan the view back and forth
					if (game.assets.scrollPos > 0)
					{
						// Two calls per tick make the paused pan run at twice the single-step
						// rate; it reverses at scroll 0.
						game.assets.scrollBackward();
						game.assets.scrollBackward();
					}
					else turning = !turning;
				}
				else if (game.assets.scrollPos + 128 < game.assets.segmentStart[0] + game.assets.segmentLength[0])
				{
					// The forward pan runs until the view's right edge reaches segment 0's end.
					game.assets.scrollForward();
					game.assets.scrollForward();
				}
				else turning = !turning;

				// Keep the first visible slot in sync with the scrolling
				if (slotCount > 0)
				{
					// firstSlot moves down while its slot starts within 16 of scrollPos or later,
					// then up while the next slot starts more than 16 before it. Drawing and
					// collision start from it, just left of the view.
					int margin = 16;
					int[] slotX = slots[0];
					while (firstSlot > 0 && slotX[firstSlot] + margin > game.assets.scrollPos)
						firstSlot--;
					while (firstSlot < slotCount - 1 && slotX[firstSlot + 1] + margin < game.assets.scrollPos)
						firstSlot++;
				}
				break;
				
			case 1:
			case 2:					
				// onScreen is set by paintActor when the actor was on screen in the last paint.
				// drawList therefore holds only visible, living actors for collision.
				if (ga.state != 4 && ga.onScreen)
					drawList[drawCount++] = index;												
				break;
				
			case 3:
			case 4:
			case 5:
				if (ga.state != 4 && ga.onScreen) drawList[drawCount++] = index;
				
				// Marching enemies (speed 1)
				if (ga.state == 1)
				{										
					// One step every bonus + 1 ticks, where spawnActor sets bonus 1, 3 and 2 for
					// types 3, 4 and 5. A step that would reach frame or keyCount is replaced by a
					// reversal, with offset set to match.
					if (ga.bonus + ga.elapsedTime < tick)
					{									
						int tmpl = ga.x + ga.cursor;
						if (tmpl > ga.frame && tmpl < ga.keyCount)
							ga.x = tmpl;
						else
						if (ga.cursor > 0)
						{
							ga.cursor =  - 1;
							ga.offset = 0;
						}
						else
						{
							ga.cursor = 1;
							ga.offset = 8192;
						}																
						ga.phase = 0;
						ga.elapsedTime = tick;
					}									
				}
				break;
				
			case 6:
				if (ga.state != 4 && ga.onScreen) drawList[drawCount++] = index;
				
				// Marching enemies (speed 1)
				if (ga.state == 1)
				{														
					if (ga.bonus + ga.elapsedTime < tick)
					{			
						ga.elapsedTime = tick;				
						int tmpl = ga.x + ga.cursor;
						if (tmpl > ga.frame && tmpl < ga.keyCount)
							ga.x = tmpl;
						else
						if (ga.cursor > 0)
						{
							ga.cursor =  - 1;
							ga.offset = 0;
						}
						else
						{
							ga.cursor = 1;
							ga.offset = 8192;
						}						
					}
					
					
					// phase picks one of five aiming frames. dh is the horizontal gap in the
					// facing direction and dv the height difference, and s = 1000 × dh is compared
					// with dv times fixed factors. Example: dh 20 and dv 30 give s 20000, which is
					// not under 12720 (424 × 30) but is under 51960 (1732 × 30), so phase 3. A gap
					// under 7 gives phase 2 directly.
					int dh = ga.x - hero.x;
					if (ga.offset == 0) dh = -dh;                                
					
					if (dh < 7 && dh > -7) ga.phase = 2;
					else 										
					{
						int s = 1000 * dh;
						int dv = ga.y - hero.y;
						if (s < dv * -1732) ga.phase = 0;
						else if (s < dv * -404) ga.phase = 1;
						else if (s < dv * 424) ga.phase = 2;
						else  if (s < dv * 1732) ga.phase = 3;
						else ga.phase = 4;
					}
					// Every 16 ticks, with the hero within 64 across and more than 10 above, a
					// spark (type 20) is placed near the hero's centre with a spread of ±24 by ±9.
					// If it falls inside the hero's box widened by 10 up and left, the hero takes
					// damage 6, which costs 5 hull.
					if (ga.startTime + 15 < tick)
					{
						ga.startTime = tick;
						int dh2 = hero.x - ga.x;
						if ((dh2 < 0 ? -dh2 : dh2) < 64 && hero.y < ga.y - 10)
						{
							int bx = hero.x + (sprites[0].width >> 1) + random.nextInt() % 25;
							int by = hero.y + (sprites[0].width >> 1) + random.nextInt() % 10;
							spawnActor ((byte)20, false, bx, by, -1);
							if (hero.x - 10 < bx && hero.x + sprites[0].width > bx && hero.y - 10 < by && hero.y + sprites[0].height > by)
							{
								if (hero.state == 5)
								{														
									if (random.nextInt () > 0)
										damageHero ((byte)6); // One chance out of two of being hit
								}
								else												
									damageHero ((byte)6); 
							}
							// The shot sound plays whether or not the hero was hit.
							game.playSound (5, false);	
						}	
					}
					
				}
				
				break;
				
			case 7:
				// The gun head acts only in state 2. It aims like type 6 but uses three frames and
				// sets offset to face the hero, shoots on the same 16-tick timer, and is destroyed
				// along with a destroyed segment under it.
				if (ga.state == 2)
				{					
					int dh = hero.x - ga.x;
					if (dh < 7 && dh > -7) ga.phase = 3;
					else 										
					{
						int s = 1000 * dh;
						int dv = ga.y - hero.y;
						if (s < dv * -1732) { ga.offset = 0; ga.phase = 1; }
						else if (s < dv * -404) {ga.offset = 0;  ga.phase = 2; }
						else if (s < dv * 424) ga.phase = 3;
						else  if (s < dv * 1732) {ga.offset = 8192;  ga.phase = 2;}
						else { ga.offset = 8192;  ga.phase = 1;}
					}
					if (ga.startTime + 15 < tick)
					{
						ga.startTime = tick;
						
						int dh2 = hero.x - ga.x;
						if (dh2 < 0) dh2 = -dh2;
						if (dh2 < 64 && hero.y < ga.y - 10)
						{
							int bx = hero.x + (sprites[0].width >> 1) + random.nextInt() % 25;
							int by = hero.y + (sprites[0].width >> 1) + random.nextInt() % 10;
							spawnActor ((byte)20, false, bx, by, -1);
							if (hero.x - 10 < bx && hero.x + sprites[0].width > bx && hero.y - 10 < by && hero.y + sprites[0].height > by)
							{
								if (hero.state == 5)
								{														
									if (random.nextInt () > 0)
										damageHero ((byte)6); 								
								}
								else												
									damageHero ((byte)6); 
							}
							
							game.playSound (5, false);	
						}	
					}
					
					// getSegmentIndex returns -1 when no segment is found at x, and that case
					// keeps the head alive.
					int xi = game.assets.getSegmentIndex (ga.x, -128);
					if (xi != -1 && destroyed[xi])
					{
						destroy (index);
						break;
					} 
					
					// The head joins drawList only after the checks above, so a head destroyed
					// this tick is not queued.
					if (ga.onScreen)					
						drawList[drawCount++] = index; 												
				}
				break;
				
			case 8:
				switch (ga.state)
				{
				
					case 1:															
					case 13:  
					{
						 if (ga.onScreen) drawList[drawCount++] = index; 
						 int dh = ga.x - hero.x;
						 // cost is the gap beyond one hero width plus 30 for each agent already
						 // moved this tick (movedAgents). Example: the second agent at a gap of 10
						 // gets 40, so agents stagger their attacks instead of stacking.
						 int cost = (dh < 0? -dh: dh) - sprites[0].width;
						 cost = cost < 0 ? 0: cost;
						 cost += movedAgents * 30;
						 int sp = ga.cursor > 0? ga.cursor: -ga.cursor;
						 int spd = ga.cursor < 0 ? - 1 : 1;

						 // An agent fires when close (cost under 30), more than 5 ticks after its
						 // last attack, moving toward the hero and within 5 of its height. It
						 // switches to state 13, which paintActor shows with a flash, places a
						 // spark near the hero and deals damage 8, which costs 4 hull.
						 if (cost < 30 && tick - ga.startTime > 5 && 
							((ga.cursor > 0 && dh < 0) || (ga.cursor < 0 && dh > 0)) &&
							 hero.y - ga.y < 5 && hero.y - ga.y > -5)
						 {
							 ga.state = 13;
							 ga.startTime = tick;
							 
							 int bx = hero.x + (sprites[0].width >> 1) + random.nextInt() % 25;
							 int by = hero.y + (sprites[0].width >> 1) + random.nextInt() % 10;
							 
							 spawnActor ((byte)20, false, bx, by, -1);
							 damageHero ((byte)8);
						 }
						 // While the hero is stopped, agents drift at their cursor. Once cost
						 // reaches 128 they return to the middle of their frame..keyCount range
						 // and wait in state 2.
						 if (hero.state == 2)
						 {											 
							if (cost < 128)
							{
								ga.x = ga.x + ga.cursor;
							}
							else
							{
								ga.x = ((ga.keyCount + ga.frame) >> 1);								
								ga.state = 2;
								ga.phase=11;
							}									 
						 }
						 else
						 {	
							// Speed follows cost: 8 over 128, speed + 2 from 26 to 127, speed - 1
							// under 25 with the hero in state 1, and speed at exactly 25 in state
							// 1. At exactly 128, or under 25 in other hero states, sp keeps the
							// cursor's current size.
							if (cost > 128) sp = 8;
							else if (cost < 128 && cost > 25) sp = speed + 2;
							else if (cost < 25) { if (hero.state == 1) sp = speed - 1; }
							else if (cost == 25 && hero.state == 1) sp = speed;

							// Within 50 of a dying or dead hero the agent enters state 5 at phase
							// 10. There phase counts down one per tick while the cursor speeds up
							// to 6, and then it returns to state 1.
							if (cost < 50)
							{
								if (hero.state == 4 || hero.state == 12)
								{									
									ga.state = 5; ga.elapsedTime = tick;
									ga.bonus = 0;
									ga.phase = 10;
								}								 								
							}

							ga.cursor = sp * spd;								
							// With cost above 40 and offset facing away from the hero (offset 0
							// with the hero to its right, or nonzero with it to its left), the
							// agent starts a turn in state 6 at phase 20 instead of moving this
							// tick.
							if (cost > 40 && ((ga.offset == 0 && dh < 0) || (ga.offset != 0 && dh > 0)))
							{
								ga.state = 6; ga.bonus = 0;
								ga.elapsedTime = tick;
								ga.phase = 20;
							}
							else ga.x = ga.x + ga.cursor;

							// Agents aim above or below the hero by 5 × movedAgents, alternating
							// sign, which spreads them vertically. Descent is capped at y 100.
							int sway = movedAgents * 5;
							int swayY = (movedAgents % 2 == 0)? sway: -sway; 
							
							if (ga.y < hero.y + swayY)
								ga.y = ga.y  < 100 ? ga.y + 1 : 100;
							else
								if (ga.y > hero.y + swayY)
								ga.y--;									 
						 }
						 
					}
					break;
										
					case 2:
					{
						 // A waiting agent wakes into state 1 once the hero's x is strictly inside
						 // its frame..keyCount range.
						 int r = hero.x;
						 if (r > ga.frame && r < ga.keyCount)
							 ga.state = 1;						
					}
					break;
					  
					case 4 :
						   // At the end of the death animation the entry is freed. The return also
						   // skips counting this agent in movedAgents.
						   if ((ga.elapsedTime + ga.bonus < tick))
						   {						
							   ga.elapsedTime = tick;
							   ga.bonus = 0;
							   if (ga.phase  < 32)  ga.phase++;
							   else 
							   {
								  ga.type = 99;							   
								  return;							   
							   }
						   }
						 break;
					 					
					case 5:
					{
						if (ga.onScreen) drawList[drawCount++] = index;
						if (ga.elapsedTime + ga.bonus < tick)
						{
							ga.elapsedTime = tick;
							ga.bonus = 0;
							if (ga.phase > 0) ga.phase--;
							else
							{
								ga.phase = 11;								
								ga.state = 1;	
							}							
						}
						// The cursor's size grows by one per tick up to 6 and keeps its sign.
						// Example: -3 becomes -4.
						int sc = ga.cursor > 0 ? ga.cursor : -ga.cursor;						
						sc = sc < 6 ? sc + 1 : sc;
						ga.cursor = sc * (ga.cursor < 0 ? -1 : 1);
						ga.x += ga.cursor; 
					}
					break;
					case 6:
					{
						if (ga.onScreen) drawList[drawCount++] = index; 						
						if (ga.elapsedTime + ga.bonus < tick)
						{		
							ga.elapsedTime = tick;
							
							// Like the hero's state 6 turn, one step every 2 ticks (bonus 1). The
							// speed slows toward 3 before phase 23, the direction flips at 23, and
							// then the speed rises to MAX_SPEED. At 27 the agent returns to state
							// 1 with offset matching the new direction.
							int sc = ga.cursor > 0 ? ga.cursor : -ga.cursor;
							int sp = ga.cursor < 0 ? -1 : 1; 						
							
							ga.bonus = 1;
							if (ga.phase  < 27)
							{
								ga.phase++;
								if (ga.phase < 23)
								{
									sc = sc > 3 ? sc - 1 : sc;	
								}
								if (ga.phase == 23)
								{
									sp = -sp;																					
								}
								else if (ga.phase > 23)
								{
									sc = sc < MAX_SPEED ? sc + 1 : MAX_SPEED;
								}
							}
							else if (ga.phase == 27)
							{ 
								// end of turn
								ga.phase = 11; 			
								ga.bonus = 0;				
								ga.state = 1;
								ga.offset = sp > 0 ? 8192 : 0;																	
							}
							
							ga.cursor = sc * sp;
							ga.x += ga.cursor;
							
						}						
					}
					break;
					default:
						break;
				}
				
				// movedAgents is reset every tick and counts the agents already moved that are not
				// waiting. Its value depends on update order.
				if (ga.state != 2) movedAgents++;
				break;
				
			case 9: // Bomber
				if (ga.state == 1)
				{		
					if (ga.onScreen) drawList[drawCount++] = index;
					if (ga.bonus + ga.elapsedTime < tick)
					{						
						// bonus is 0 for bombers, so a flying bomber moves 3 × cursor every tick.
						ga.x += ga.cursor * 3;
						ga.elapsedTime = tick;
						// It calls spawnShot with 52 at most every 51 ticks while x is strictly
						// between keyCount and the near end of segment 0 in its direction of
						// travel.
						if (((ga.x > ga.keyCount && ga.x < game.assets.segmentStart[0] && ga.cursor > 0) ||
								(ga.x < ga.keyCount && ga.x > (game.assets.segmentStart[0] + game.assets.segmentLength[0]) && ga.cursor < 0)) &&
								ga.startTime + 50 < tick)
						{							
							ga.startTime = tick;
							spawnShot (index, (byte)52);
						}						
						int ds = ga.x - game.assets.scrollPos;
						ds = ds < 0 ? -ds : ds;
						// Once past keyCount in its direction of travel and more than 512 from
						// scrollPos, the bomber goes to state 4.
						if (((ga.x > ga.keyCount && ga.cursor > 0) || (ga.x < ga.keyCount && ga.cursor < 0) ) && ds > 512)
							ga.state = 4;
					}	
					
				}
				else if (ga.state == 2)
				{
					// A waiting bomber launches once MainCanvas.elapsed exceeds frame × 1000,
					// frame being the value read from its level record, and only while more than
					// 512 from scrollPos. Message 5 is shown only while segment 0 stands.
					if (MainCanvas.elapsed > ga.frame * 1000)
					{					
						int ds = ga.x - game.assets.scrollPos;
						ds = ds < 0 ? -ds : ds;
						if (ds > 512)
						{
							ga.state = 1;
							if (!destroyed[0]){
							messageKind = 5;
							messageUntil = MainCanvas.elapsed;}
						}					
					}				
				}
				
				break;
									
			case 10:
				
				if (ga.elapsedTime + ga.bonus < tick)
				{					
					ga.elapsedTime = tick;
					// Gates cycle phase through 0 to 2, or through 3 to 5 once they are at 3 or
					// above; loadLevelData starts type-0 gates at 3. Example: 5 becomes 3. With
					// bonus 4 a step runs every 5 ticks.
					if (ga.phase < 3) ga.phase = (ga.phase + 1)% 3;
					else ga.phase = ( (ga.phase + 1)% 3) + 3; 
					
				}
												
				break;
				
			case 14:
				// Bombs move by cursor and fall by score on each step (bonus 0, so every tick).
				// yest is the impact height: 8 below the segment threshold over solid ground, else
				// the ground top 128 - 8 × sprite width.
				if (tick - ga.elapsedTime > ga.bonus)
				{
					if (ga.onScreen)
					{
						boolean solid = game.assets.hasSolidAt(ga.x);					
						int yest;
						if (solid) 
						{
							yest = thresholds[game.assets.getSegmentIndex(ga.x, -128)] + 8;		
						}
						else yest = 128 - (game.assets.getSpriteWidth(ga.x) << 3);					
						
						if (ga.y >= yest)
						{	
							// The effect reuses this actor's entry. Type 19 is used where there is
							// neither a sprite nor a solid segment, and type 17 otherwise.
							if (!game.assets.hasSpriteAt (actors [index].x) && !solid)	
								spawnActor((byte)19, false, 0,0,  index);
							else spawnActor((byte)17, false, 0,0,  index);
							return;
						}
						activeList[activeCount++] = index;
						ga.x += ga.cursor;
						ga.y += ga.score;
						ga.elapsedTime = tick;	
					}
					else 
					{				
						// A bomb that was not drawn in the last paint is freed without an effect.
						ga.type = 99;
						break;
					}
					
				}
				break;
				
			case 15:
				if (tick - ga.elapsedTime > ga.bonus)
				{
					// Shells (type 15) fall like bombs but are not freed off screen. On open
					// ground a phase-0 shell also leaves a type 21 actor travelling in the shell's
					// direction.
					boolean solid = game.assets.hasSolidAt(ga.x);					
					int yest;
					if (solid) 
					{
						yest = thresholds[game.assets.getSegmentIndex(ga.x, -128)] + 8;		
					}
					else yest = 128 - (game.assets.getSpriteWidth(ga.x) << 3);					
					
					if (ga.y >= yest)
					{						
						if (!game.assets.hasSpriteAt (actors [index].x) && !solid)
						{  								
							if (ga.phase == 0) spawnActor((byte)21, ga.offset == 0, ga.x, ga.y, -1);
							spawnActor((byte)19, false, 0,0,  index);
						}
						else spawnActor((byte)17, false, 0,0,  index);
						return;
					}
					activeList[activeCount++] = index;
					int sp = ga.cursor > 0 ? ga.cursor : -ga.cursor;
					// 12 ticks after firing, a shell with speed above 1 slows to 1 per tick, and
					// phase 1 turns to 2.
					if (sp > 1 && ga.startTime + 12 <= tick)
					{
						ga.cursor = ga.cursor > 0 ? 1 : -1;
						if (ga.phase == 1) ga.phase = 2;
					}
					ga.x += ga.cursor;
					ga.y += ga.score;
					ga.elapsedTime = tick;
				}
				break;
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
				// Animated effects vanish after their last frame
				if (ga.bonus + ga.elapsedTime < tick)
				{
					// Effects 16 to 20 advance one frame every bonus + 1 ticks and free their
					// entry after the last of sprites[type].nFrames.
					if (ga.phase < sprites[type].nFrames - 1)
					{
						ga.phase++;
						ga.elapsedTime = tick;
						break;
					}					
					ga.type = 99;
				}
				break; 	
				
			case 21:
			{
				// Runs at most once per tick. keyCount holds the tick at spawn (spawnActor), so
				// the actor is freed 60 ticks later.
				if (ga.elapsedTime + 1 > tick) return;
				if (ga.keyCount + 60 < tick)
				{
					ga.type = 99;
					break;
				} 
				ga.elapsedTime = tick;
				boolean solid = game.assets.hasSolidAt(ga.x);	
				if (solid)
				{
					int ai = game.assets.getSegmentIndex(ga.x, -128);
					int ti = game.assets.segmentType[ai];
					// Over a standing target segment, counters[ai - 1] (set to 4 - segmentType)
					// drops by one, and the actor then turns into effect 17 below. At 0 the
					// segment is destroyed, its type counted in collected and scored 100, 50 or 25
					// for types 1, 2 and 3. Example: a type 2 segment needs two such hits.
					if (ti != 0 && !destroyed [ai] && --counters [ai - 1] == 0)
					{							
						collected [game.assets.segmentType [ai] - 1]++;
						switch (game.assets.segmentType [ai])
						{
							case 1: game.score += 100; break;
							case 2: game.score += 50; break;
							case 3: game.score += 25; break;
							default: break;
						}
						if (goalsMet ())
							messageKind = 2;
						else 
							messageKind = 1;

						messageUntil = MainCanvas.elapsed;
						
						destroyed[ai] = true;
					}
					else if (ai == 0)
						destroyed [ai] = true;
				}
				
				if (!game.assets.hasSpriteAt (actors [index].x) && !solid)
				{								
					// Over open ground it keeps moving by its cursor of ±4 and alternates between
					// phases 0 and 1.
					ga.phase = ga.phase == 0 ? 1: 0;
					ga.x += ga.cursor;						
					break;
				}
				spawnActor((byte)17, false, 0,0,  index);
			}			
			break;
			default:
				break;
		}
	}
	
	/**
	 * The order matters: bullets first, then the near actor range, the extra entries and the hero
	 * last. Collisions and guard respawn run every fourth tick and not while paused, after every
	 * list for this tick is complete.
	 */
	public void update(){			
		
		updating = false;
		tick++;
		
		activeCount = 0;
		drawCount = 0;
		movedAgents = 0;
		
		// Move bullets in flight
		for (int i = bulletCount -1 ; i >= 0; i--)
		{
			// Bullets live 15 ticks and move by dx and dy each tick. On reaching yest (segment
			// threshold + 8, or the ground top) they leave a type 19 or type 20 effect and are
			// removed.
			if (tick - bulletTime [i] < 15)
			{
				int gx = bulletX[i] + bulletDx[i];
				int gy = bulletY[i] + bulletDy [i];
				game.assets.getSpriteWidth(gx);				
				boolean solid = game.assets.hasSolidAt(gx);
				int yest;
				if (solid)
				{
					yest = thresholds[game.assets.getSegmentIndex(gx, -128)] + 8;
				}
				else yest = 128 - (game.assets.getSpriteWidth(gx) << 3);
				
				if (gy >= yest)
				{						
					int iy = yest;
										
					bulletTime [i] = -1L;
					
					if (!game.assets.hasSpriteAt (gx) && !solid)	
						spawnActor((byte)19, true, gx,  iy - 4, -1);
					else spawnActor((byte)20, false, gx,  iy, -1);
										
					// Swap-remove: the last bullet fills entry i. The loop runs from the high end
					// down, so the moved bullet was already advanced this tick.
					if (i < bulletCount-1)
					{
						bulletCount--;
						bulletTime[i] = bulletTime[bulletCount];
						bulletX[i] = bulletX[bulletCount];
						bulletY[i] = bulletY[bulletCount];
						bulletDx[i] = bulletDx[bulletCount];
						bulletDy[i] = bulletDy[bulletCount];
					}
					else if (bulletCount == 1)
						bulletCount = 0;
				}												
				else
				{
					bulletX[i] = gx;
					bulletY[i] = gy;
				}							
			}
			else
			if (i < --bulletCount )
			{
				// The expired entry has already been dropped by --bulletCount, and the last entry
				// is copied in unless i was the last.
				bulletTime[i] = bulletTime[bulletCount];						
				bulletX[i] = bulletX[bulletCount];
				bulletY[i] = bulletY[bulletCount];
				bulletDx[i] = bulletDx[bulletCount];
				bulletDy[i] = bulletDy[bulletCount];
			}
		}								
		
		int curGrouping = findNearest ();						
		// findNearest adds 100 to sprite groups. With -1 the previous range is kept.
		if (curGrouping >= 100)
		{
			firstIndex = groupFirst [curGrouping - 100];
			endIndex = groupCounts [curGrouping - 100] + firstIndex; 										
		}
		else if (curGrouping >= 0)
		{						
			firstIndex = gateFirst [curGrouping];
			endIndex = gateCounts [curGrouping] + firstIndex;					
		}
								
		// The shown score counts up toward game.score by one per tick.
		if (tick % 1 == 0)
			displayScore = displayScore < game.score ? displayScore + 1 : displayScore;												
				
		// Actors of the selected range are updated. Then come the last 20 + extraCount entries,
		// where spawnActor places agents, bombers, effects and shots, and these are updated
		// whatever the range.
		for (int i = firstIndex; i < endIndex; i++)		
			if (actors [i].type != 99)													
				updateActor ((short) i);										
		
		// Check all "extra" actors	(gates, debris, shots, etc.)		
		for (int i = actorCount - (20 + extraCount) ; i < actorCount; i++)		
			if (actors [i].type != 99)												
				updateActor ((short) i);	
		
		// The hero goes last so that its activeList entry and movedAgents are complete
		// before collisions run.
		updateActor ((short) 0); //hero
			
		if ((tick & 3) == 0 && !paused)
		{						
			collideWithSlots ();	
			resolveCollisions ();
			if (tick % 1 == 0)
			{
				// Respawn the guard of each gate still standing
				for (int i = 0; i < gateIndices.length; i ++) 
					if (actors[guards[i]].type != 8 && !destroyed[gateIndices[i]])				
					{
						// A new guard patrols from 36 before the gate's segment to 36 past it. It
						// starts in the middle at y 90 and waits in state 2 until the hero enters
						// that range. guards starts at 0, the hero's entry, so the first collision
						// tick spawns every guard.
						int gx1 = game.assets.segmentStart[gateIndices[i]] - 36;
						int gx2 = game.assets.segmentStart[gateIndices[i]] + game.assets.segmentLength [gateIndices[i]] + 36;		
						
						int ai = spawnActor ((byte)8, false, (gx1 + gx2) >> 1, 90, -1); 
						
						if (ai != -1)
						{
							GameState sp = actors[ai];
							guards[i] = (short)ai;
							sp.phase = 11;
							sp.frame = gx1;
							sp.keyCount = gx2;					
							sp.state = 2;
						}	
					}
			}				
				
		}
		updating = true;
	}
	
	/**
	 * Returns true when, for each sprite group that still has targets, all six per-type destroyed
	 * counts equal their targets, and the collected counts of the three segment types equal their
	 * goals. Groups with remaining 0 are skipped.
	 */
	boolean goalsMet ()
	{
		for (int i = 0; i < game.assets.spriteCount; i++)
		{
			if (remaining [i] > 0)
			{										
				for (int j = 0; j < 6; j++)
				{
					if (targetCounts [i][j] != counts [i][j])
					return false;
				}						
			}
		}
		
		for (int i = 0; i < 3; i++)		
			if (collected [i] != goalCounts [i])
				return false;							
		
		return true;
	}
	
	/**
	 * Reverses a kill made by destroy. A type 6 returns to marching, and a type 2 returns to
	 * waiting together with its gun head, reached through cursor. The actor's group gets one fewer
	 * destroyed of its type and one more remaining.
	 */
	void releaseSlot (short index)
	{
		GameState tmpGS = actors[index];
		if (tmpGS.type == 6)
		{
			tmpGS.state = 1;
			tmpGS.phase = 0;
		}
		else if (tmpGS.type == 2)
		{
			tmpGS.state = 2;
			tmpGS.phase = 0;
			
			actors[tmpGS.cursor].state = 2;
			actors[tmpGS.cursor].phase = 0;
		}
	
		int ai = game.assets.getSegmentIndex (tmpGS.x, 64);
		if (ai != -1)
		{
			counts [ai][tmpGS.type - 1]--;
			remaining [ai]++;
		}						
	}
	
	/**
	 * Each living turret (type 3) revives any dead walker (type 2 or 6) that its leading edge
	 * overlaps. The leading edge is the left edge when moving left, and x plus sprites[3].width
	 * otherwise.
	 */
	void resolveCollisions ()
	{
		if (turrets == null) return;
   
		for (short i = 0; i < turrets.length; i ++)
		{
			GameState ga1 = actors[turrets[i]];
			
			if (ga1.state != 4 && walkers != null)
			{
				// Colliding with moving stuffs
				for (short j = 0; j < walkers.length; j ++)
				{
					GameState ga2 = actors[walkers[j]];
					if (ga2.state == 4)
					{
						if (ga1.cursor < 0)
						{
							if (ga1.x < ga2.x + this.sprites[ga2.type].width && ga1.x > ga2.x)
								releaseSlot (walkers[j]);
						}
						else if (ga1.x + sprites[3].width > ga2.x && ga1.x + sprites[3].width < ga2.x + this.sprites[ga2.type].width)
							releaseSlot (walkers[j]);
					}
				}
			}
		}
	} 
	 
	/**
	 * Walks activeList plus one extra pass at i == activeCount, which tests bullets. Each pass
	 * scans slots from firstSlot to the view's right edge and, if no slot was hit, the drawList
	 * actors.
	 */
	void collideWithSlots ()
	{
		int vp = game.assets.scrollPos + 128;
		for (int i = 0; i <= activeCount; i ++)
		{

			short j = activeList[i];
			GameState gsActive = actors[j];
			int sj = firstSlot;
			int esti = 0;
			boolean slotHit = false;

			//Collision
			while (sj < slotCount && slots [0][sj] < vp)
			{
				// Even slotState values are intact slots. A hit adds 1, so the state turns odd,
				// the slot is skipped afterwards, and it draws with the next frame.
				if ((slotState [sj] & 1) == 0)
				{																			
					if (i < activeCount)
					{				
						if (gsActive.type == 0)
						{
							if (hitsHero (sj, true))
							{																	
								destroy (0);									
								esti = 1;	
							}									
						}
						else
							if (overlaps (j, sj, true))
							{																				
								// A bomb or shell hitting a slot turns into a type 18 effect in
								// its own entry.
								spawnActor((byte)18, false, 0,0,  j);
								esti = 1;										
							}																				
					}
					else // bullets vs slot
					{
						// Bullets are tested against the slot's frame size from its corner. A hit
						// turns the bullet into a spark but leaves the slot intact, since esti
						// stays 0.
						byte wh = sprites[spriteKind].heights [slotState[sj]];
						byte ww = sprites[spriteKind].widths [slotState[sj]];
						for (int s = bulletCount -1 ; s >= 0; s--)
						{
							int gx1 = bulletX[s];
							int gy1 = bulletY[s];
							int dx = gx1 - slots [0][sj];
							int dy = gy1 - slots [1][sj];
							if (dx > 0 && dx < ww && dy > 0 && dy < wh)
							{
								bulletTime [s] = -1L; 
								spawnActor((byte)20, false, gx1, gy1, -1);
								if (s < --bulletCount)
								{								
									bulletTime [s] = bulletTime [bulletCount];
									bulletX[s] = bulletX[bulletCount];
									bulletY[s] = bulletY[bulletCount];
									bulletDx[s] = bulletDx[bulletCount];
									bulletDy[s] = bulletDy[bulletCount];
								}
							}					
						}
					}
					if (esti != 0)
					{
						spawnActor((byte)16, false, slots [0][sj], slots [1][sj], -1);				
						slotState [sj]++;
						slotHit = true;
						break;
					}	
				}
			
				sj++;			
			}		

			// A slot hit skips the checks against the other actors
			if (slotHit) continue;
			
			for (int k = 0; k < drawCount; k++)
			{
				short u = drawList[k];	
				GameState gsActor = actors[u];								
				if (gsActor.state == 3) continue;
				
				if (i < activeCount)
				{
					// Agents and bombers are never hit by active actors. An active actor touching
					// another is destroyed, and so is the other unless it is type 2 or 7; those
					// two fall only to bombs (type 14). k = drawCount ends the scan for this
					// active actor.
					if (gsActor.type != 8 && gsActor.type != 9 && overlaps (j, u, false))
					{								
						if ((gsActor.type != 2 && gsActor.type != 7)
							|| (gsActive.type == 14))
							destroy (u);
						
						destroy (j);
						k = drawCount;
					}
				}
				else if (gsActor.type != 2 && gsActor.type != 7)
				{
					// Types 2 and 7 ignore bullets. Each bullet inside another actor's box costs
					// it 1 health. Example: a type 3 with health 10 dies on the 10th hit.
					short h = sprites[gsActor.type].height;
					short w = sprites[gsActor.type].width;
					for (int s = bulletCount -1 ; s >= 0; s--)
					{
						int gx1 = bulletX[s];
						int gy1 = bulletY[s];
                         
						int dx =  gx1 - gsActor.x;
						int dy =  gy1 - gsActor.y;
						
						if (dx > 0 && dx < w && dy > 0 && dy < h)
						{ 
							if (s < --bulletCount)
							{								
								bulletTime [s] = bulletTime [bulletCount];
								bulletX[s] = bulletX[bulletCount];
								bulletY[s] = bulletY[bulletCount];
								bulletDx[s] = bulletDx[bulletCount];
								bulletDy[s] = bulletDy[bulletCount];									
							}
						
							spawnActor((byte)20, false, gx1, gy1, -1);
							if (--gsActor.health <= 0)
								destroy (u);
						}					
					}    
				}                                    
			}								
		}
	}
	
	/**
	 * Tests two points of the hero against a box shrunk by DECAY: a base point from AXS and AYS,
	 * and a second point DXS and DYS further on. Phases 13 to 18 use rows 1 to 6 and all others
	 * row 0. Each of bits 0x2000 and 0x4000 of offset moves the base point by the vertical step
	 * and reverses the step. Example: phase 14 (row 2) tests (x, y+4) and (x+18, y+14); with bit
	 * 0x2000 they become (x, y+14) and (x+18, y+4).
	 */
	boolean hitsHero (int i, boolean fromArea)
	{	
		final int DECAY = -2;
		int h2 = 0;
		int w2 = 0;
	
		int cf = hero.phase;
		int phase = cf >= 13 && cf <= 18 ? cf - 12: 0;
		int vx1 = hero.x + AXS[phase];
		int wlaser = DXS[phase];		
		int vy1 = hero.y + AYS[phase];
		int hlaser = DYS[phase];
									 
		if ((hero.offset & 0x2000) != 0) 
		{								
			vy1 += hlaser;
			hlaser = - hlaser;
		}

		if ((hero.offset & 0x4000) != 0) 
		{									
			vy1 += hlaser;
			hlaser = - hlaser;
		}
									
		int vx2, vy2;
												
		if (fromArea) //area
		{					
			w2 = sprites [spriteKind].widths [slotState[i]] + DECAY;					
			h2 = sprites [spriteKind].heights [slotState[i]] + DECAY;	
			// Area box: the frame size is reduced by 2, x is moved by (sheet width - w2) << 1
			// because the shift binds after the subtraction, and y is set so the box bottom meets
			// the cell bottom. Both sizes are then reduced by 2 more.
			vx2 = slots[0][i] + (sprites[spriteKind].width - w2 << 1);
			vy2 = slots[1][i] + sprites[spriteKind].height  - h2;
			h2 = h2 + DECAY;
			w2 = w2 + DECAY;
		}
		else //sprite
		{
			byte actorType = actors[i].type;
			vx2 = actors[i].x - DECAY;
			w2 = sprites [actorType].widths[actors[i].phase] + (DECAY << 1);
			vy2 = actors[i].y - DECAY;
			h2 = sprites [actorType].heights[actors[i].phase] + (DECAY << 1);
		}

		if (vy1 > vy2 && vy1 < vy2 + h2 && vx1 > vx2 && vx1 < vx2 + w2)
		{
			return true;
		}
										
		vy1 += hlaser;								
		vx1 += wlaser;
			
		if (vy1 > vy2 && vy1 < vy2 + h2 && vx1 > vx2 && vx1 < vx2 + w2)
		{
			return true;
		}
		
		return false;
	}                   
	 
	//Absolute collisions between actors
	boolean overlaps (int actor, int other, boolean wall)
	{
		// With DECAY 0 the tests below compare plain box edges.
		final int DECAY = 0;
		GameState ga1 = actors[actor];
		int cf = ga1.phase;
		
		byte actorType = ga1.type;
		int w1 = sprites [actorType].widths[cf];
		int h1;
		
		GameState ga2;
		int w2, h2, x2, y2, a1;
		
		int x1 = ga1.x;
		int vy1;
		// Non-hero actors use their frame height. For the hero only a 5-tall band starting 9 below
		// its y counts.
		if (actorType != 0)
		{
			vy1 = ga1.y;
			h1 = sprites [actorType].heights[cf];
		}
		else
		{
			vy1 = ga1.y + 9; //wheels
			h1 = 5;
		}

		// A slot already hit (odd state) never overlaps. Its box is the frame size, centred across
		// and bottom-aligned in the sheet's cell.
		if (wall)
		{
			a1 = slotState [other];
			if ((a1&1) == 1) return false;
				
			w2 = sprites [spriteKind].widths [a1];
			h2 = sprites [spriteKind].heights [a1];
			x2 = slots[0][other] + (sprites [spriteKind].width - w2) / 2;							
			y2 = slots[1][other] + sprites [spriteKind].height  - h2;
		}
		else
		{
			ga2 = actors[other];
			cf = ga2.phase;
						
			w2 = sprites [ga2.type].widths[cf];
			h2 = sprites [ga2.type].heights[cf];
			x2 = ga2.x;
			y2 = ga2.y;
		}    
				
		// The boxes overlap unless one ends strictly before the other starts on either axis, so
		// touching edges count as an overlap.
		if (x1 + (w1 - DECAY) < x2 - -DECAY) return false;
		if (x2 + (w2 - DECAY) < x1 - -DECAY) return false;
		if (vy1 + (h1 - DECAY) < y2 - -DECAY) return false;
		if (y2 + (h2 - DECAY) < vy1 - -DECAY) return false;
		
		return true;
	}
	
	
	// What happens when an actor dies
	void destroy (int i)
	{
		// Each type gets its own death: the hero starts dying and loses a life, targets score and
		// update their group counts, and bombs and shells turn into effect 17. Types not listed
		// return at once with no message or vibration.
		GameState ga = actors[i];
				
		byte actorType = ga.type;
		int segId = -1;

		switch (actorType)
		{
			case 0: //Hero

				// Killed late in a turn (state 6 past phase 25), the hero's offset is first
				// toggled between 0 and 8192.
				if (hero.state == 6 && hero.phase > 25)
				{ 
					hero.offset = hero.offset == 0 ? 8192: 0; 
				}
               
				hero.state = 4; //die
				hero.phase = 30;
				speed = 0;
				energy = 0;
				hullPoints = 0;

				// Dying over open ground within 15 of the ground top leaves two type 19 effects;
				// otherwise it leaves two type 18 effects.
				if (!game.assets.hasSpriteAt (hero.x) && !game.assets.hasSolidAt (hero.x)
					&& hero.y >= 128 - (game.assets.getSpriteWidth(hero.x) << 3) - 15)
				{
					spawnActor((byte)19, false, hero.x, hero.y, -1);
					spawnActor((byte)19, false, hero.x + 5, hero.y, -1);
				}
				else
				{
					spawnActor((byte)18, false, hero.x, hero.y, -1);
					spawnActor((byte)18, false, hero.x + 5, hero.y, -1);
				}
				
				hero.bonus = 3;

				// Losing the last life while game.state is 0 switches game.state to 4 and skips
				// syncRecords.
				if (game.state == 0 && --game.lives == 0)
				{				
					game.state = 4;							
					game.glow = 14617869;							
					game.wobble = 0;
					MainCanvas.stamp = MainCanvas.elapsed;
					break;
				}
				game.syncRecords (true, 2);
				break;
			
			// Targets 1 to 6 follow one pattern: an effect above them, state 4, a score, and,
			// inside a sprite group, one more destroyed of their type and one fewer remaining.
			case 1:
				spawnActor((byte)16, false, ga.x + 20, ga.y - 10, -1);
				ga.state = 4;
				ga.phase = 1;
				game.score += 3;
				segId = game.assets.getSegmentIndex (ga.x, 64);
				if (segId != -1)
				{
					counts [segId][actorType - 1]++;												
					remaining [segId]--;
				}				
				break;
			
			case 2:
				spawnActor((byte)16, false, ga.x + 4, ga.y - 20, -1);
				ga.phase = 1;
				game.score += 15;
				ga.state = 4;										
				segId = game.assets.getSegmentIndex(ga.x, 64);
				if (segId != -1)
				{
					counts [segId][actorType - 1]++;												
					remaining [segId]--;
				}
				
				// A walker and its gun head destroy each other through cursor. The state 4 check
				// ends the mutual calls after one round.
				if (actors[ga.cursor].state != 4 && actors[ga.cursor].type == 7)
					destroy (ga.cursor);
				break;
			case 3:
				spawnActor((byte)16, false, ga.x, ga.y - 19, -1);	
				ga.phase = 1;
				game.score += 10;
				ga.state = 4;				
				segId = game.assets.getSegmentIndex(ga.x, 64);
				if (segId != -1)
				{
					counts [segId][actorType - 1]++;												
					remaining [segId]--;
				}
				break;
			case 4:
				spawnActor((byte)16, false, ga.x + 5, ga.y - 18, -1);	
				ga.phase = 1;
				game.score += 7;
				ga.state = 4;				
				segId = game.assets.getSegmentIndex(ga.x, 64);
				if (segId != -1)
				{
					counts [segId][actorType - 1]++;												
					remaining [segId]--;
				}
				break;
			case 5:
				spawnActor((byte)16, false, ga.x + 1, ga.y - 19, -1);	
				ga.phase = 1;
				game.score += 5;
				ga.state = 4;
				segId = game.assets.getSegmentIndex(ga.x, 64);
				if (segId != -1)
				{
					counts [segId][actorType - 1]++;												
					remaining [segId]--;
				}				
				break;
			case 6:
				spawnActor((byte)16, false, ga.x + 7, ga.y - 9, -1);
				ga.phase= 5;
				game.score += 10;
				ga.state = 4;
				segId = game.assets.getSegmentIndex(ga.x, 64);
				if (segId != -1)
				{
					counts [segId][actorType - 1]++;												
					remaining [segId]--;
				}				
				break;
			case 7:
				game.score += 15;
				spawnActor ((byte)16, false, ga.x + 4, ga.y - 16, -1);
				ga.state = 4;
				if (actors[ga.cursor].type == 2 && actors[ga.cursor].state != 4)
					destroy (ga.cursor);
				break;
				
			case 8:
				spawnActor((byte)18, false, ga.x, ga.y, -1);
				ga.state = 4;
				ga.phase = 30;
				game.score += 10;
				break;
			case 9: // Bomber
				game.score += 15;
				spawnActor((byte)18, false, ga.x, ga.y, -1);
				ga.state = 4;			
				break;	
				
			case 14:
			case 15:
				spawnActor((byte)17, false, 0,0,  i);
				break;
				
			default:
				return;
		}     

		// When a group's last target falls, message 2 shows if every goal is met and message 0
		// otherwise.
		if (segId != -1 && remaining [segId] == 0)
		{
			if (goalsMet ())
				messageKind = 2;
			else
				messageKind = 0;
			messageUntil = MainCanvas.elapsed;
		}
         
		// Every destroyed type except bombs and shells vibrates the device.
		if (actorType != 15 && actorType != 14)									
			game.vibrate (50, 100L);
					
	}
	
	
	/**
	 * Sheets indexed by actor type. loadSprite fills them on demand, and entries never loaded stay
	 * null.
	 */
	SpriteSheet[] sprites;
	GameState hero;
	
	/**
	 * Cooldown in ticks of the last special shot, compared with the time since hero.startTime.
	 */
	long nextFire;
	/**
	 * Indices into actors of type 3 turrets, type 2 and 6 walkers, and type 8 agents, filled at
	 * the end of loadLevelData in index order.
	 */
	short[] turrets;
	short[] walkers;
	short[] agents;
	/**
	 * Guard entry per type-1 segment listed in gateIndices.
	 */
	short[] guards;
	byte[] gateIndices;
	/**
	 * Hits still needed per target segment, indexed by segment - 1.
	 */
	byte[] counters;
   
	/**
	 * Rebuilt each tick. activeList holds the actors that collide actively (hero, bombs, shells)
	 * and drawList the visible actors that can be hit; both are sized actorCount.
	 */
	short[] activeList;
	short[] drawList;	
	short activeCount; 
	short drawCount;
	/**
	 * Number of agents moved so far this tick that are not waiting. It spaces the agents' attacks
	 * and heights.
	 */
	short movedAgents;
		
	/**
	 * Ring of 20 point pairs, x in row 0 and y in row 1. Each addTrailPoint writes two entries at
	 * trailHead.
	 */
	int[][] trail = new int[2][40];
	int trailHead = 0;
	int trailLength = 0;
	
	/**
	 * Bullet pool of 15 entries kept compact by swap-remove. bulletTime is the firing tick, or -1
	 * once spent.
	 */
	int[] bulletX;
	int[] bulletY;
	long[] bulletTime;
	byte[] bulletDx;
	byte[] bulletDy;
	byte bulletCount;
	
	/**
	 * One flag per segment. Segment 0 is the one the hero starts on and is restored by resetLevel.
	 */
	boolean[] destroyed;
	
	/**
	 * Landing height per segment: 90 or 97 from loadLevelData, growing by one as a sinking segment
	 * steps down.
	 */
	short[] thresholds;
	/**
	 * Gate actor index per segment.
	 */
	short[] actorIds;
	
	boolean facingRight;
	
	/**
	 * Summary pages, starting at 1. pageCount counts one page per two groups with targets, one for
	 * the segment goals when there are any, and the final page.
	 */
	int page = 1;
	int pageCount;
	
	/**
	 * Start of the current message in MainCanvas.elapsed; paint shows it while less than 3000 has
	 * passed. -3001 keeps it hidden while elapsed is 0 or more.
	 */
	long messageUntil = -3001L;
	/**
	 * Message text is game.texts[39 + messageKind]. -1 hides it, and kinds 3 and above add the
	 * next text on a second line.
	 */
	byte messageKind;
	
	/**
	 * Per sprite group and per type 1 to 6: targets placed and targets destroyed.
	 */
	short[][] targetCounts;
	short[][] counts;
	/**
	 * Targets still standing per group; releaseSlot can raise it again.
	 */
	short[] remaining;
	/**
	 * The starting value of remaining, read by paintSummary to skip empty groups.
	 */
	short[] initialCounts;
	
	/**
	 * Target segments per type 1 to 3, and how many of each have been destroyed.
	 */
	short[] goalCounts;
	short[] collected;
   
	/**
	 * Slot x in row 0 and y in row 1, ordered as buildSlots placed them.
	 */
	int[][] slots; 
	/**
	 * Frame of each slot, even while intact.
	 */
	byte[] slotState;
	
	boolean paused;
	
	/**
	 * Slot where drawing and slot collision begin.
	 */
	short firstSlot;   
	
	/**
	 * Half-open range of the actors updated and painted as the group near the hero.
	 */
	int firstIndex;
	int endIndex;
   
	/**
	 * Sheet used by slots: 13, 11 or 12 depending on game.assets.variant.
	 */
	byte spriteKind;
	short slotCount;
	
	MainCanvas game;
	
	Image panelImage;
	Image digitsImage;
	
	Image bomberImage;
	Image arrowImage;
		
	/**
	 * Set when a turn begins. lastAction is compared with game.lastKey at turn phase 23.
	 */
	int actionCode;
	int lastAction;
	
	Random random;
	
	/**
	 * Top speed of the hero and of turning agents. changeSpeed clamps to the same 6.
	 */
	private static final short MAX_SPEED = 6;	
	
	/**
	 * First entry and count of each sprite group's actors in the pool.
	 */
	short[] groupFirst;	
	short[] groupCounts;
	/**
	 * First entry and count of each segment's actors in the pool.
	 */
	short[] gateFirst;
	short[] gateCounts;
	/**
	 * Grows by one for the hero and for each agent, bomber and gate, widening the trailing region
	 * of 20 that is always updated and searched by spawnActor.
	 */
	short extraCount=0;
	
	/**
	 * Enemy records + 20 + 2 per segment after the first.
	 */
	int actorCount;
		
	/**
	 * Row 0 is used for all phases outside 13 to 18, and rows 1 to 6 for phases 13 to 18.
	 */
	short[] AXS = {0, 2, 0, 0, 0, 0, 0};
	short[] AYS = {11, 1, 4, 7, 13, 15, 17};
	short[] DXS = {33, 14, 18, 13, 20, 20, 15};
	short[] DYS = {0, 14, 10, 6, -6, -11, -18};
		
	/*
	 *	0 spr frame
	 *	1 x
	 *	2 y
	 *	3 hFlipType
	 */
	byte[][] FRAME_DATA =
	{										
		{0, 3, 11, 0},
		{0, 3, 10, 0}, 
		{0, 2, 9, 0}, 	 
		{0, 3, 8, 0},  
		{0, 3, 7, 0}, 
		{0, 3, 7, 0}, 
		{1, 3, 7, 0}, 
		{2, 5, 8, 0},
		{-1, 0, 0, 0},   
		{2, 5, 12, 0},  
		{1, 3, 11, 1},
		{0, 3, 12, 0},
		{-1, 0, 0, 0}, // skip
		{3, 3, 6, 0},
		{4, 3, 8, 0},   		
		{5, 3, 11, 0},
		{0, 4, 15, 0},  
		{6, 5, 14, 0},   
		{1, 7, 16, 1},
		{2, 5, 12, 0},
		{-1, 0, 0, 0}, // skip
		{-1, 0, 0, 0}, // skip
		{-1, 0, 0, 0}, // skip
		{-1, 0, 0, 0}, // skip
		{-1, 0, 0, 0}, // skip
		{0,17, 9, 2},  
		{0,16, 10, 2},  
		{0,16, 11, 2}
	};                  
	
	/**
	 * Lower trail offset for state 5 phases 0 to 8; the upper offset is 23 minus it. Example:
	 * phase 4 gives offsets 10 and 13.
	 */
	static final byte[] trailOffsets = {13,16,19,16,13,9,6,4,2,4,7};
	              
	/**
	 * Sets up only the random source, the weapon and the displayed score. loadLevel has to run
	 * before update or paint, which use the arrays it builds.
	 */
	public LevelScreen(MainCanvas g){

		game = g;

		random = new Random(System.currentTimeMillis());
		tick=0;
		// weaponIndex picks cooldowns, ammoStarts and the shot fired in fire(). Play starts on
		// weapon 1.
		weaponIndex = 1;

		displayScore = game.score;
	}

	/**
	 * If an image fails to load, the exception is dropped and that field stays as it was.
	 */
	public void loadLevel(int levelId){
	   
		loadLevelData(levelId);
	
		try
		{
			panelImage = Image.createImage ("/i_panel.png");
			digitsImage = Image.createImage ("/i_digits.png");
		}
		catch (Exception ex) { }  
		System.gc();
		
		game.addProgress(5);
		System.gc();
	}


	/**
	 * Each sheet is built once. SpriteSheet.paletteOverrideEnabled is set before each
	 * construction, true only for type 8, which is built from sheet 0.
	 */
	void loadSprite (byte type)
	{
		if (sprites [type] == null)
		{
			if (type == 8)
			{
				SpriteSheet.paletteOverrideEnabled = true;				
				sprites[type] = new SpriteSheet ((byte) 0);
			}
			else
			{
				SpriteSheet.paletteOverrideEnabled = false;
				sprites[type] = new SpriteSheet (type);
			}												
		}		
	}
	
	private int displayScore;
	
	private int hullPoints;
	
	private int energy;

	private int reserve;
		
	private int speed;
	byte weaponIndex;
	
	boolean muzzleFlash = false;
	
	byte[] cooldowns = { 25, 17, 10 };
	byte[] ammoStarts = { 3, 30, 15 };
	
	/**
	 * Rebuilds the bullet pool, sheets, actor pool, target tables and gates from the level file
	 * and game.assets, then lays out the slots. An exception inside the try ends the loading early
	 * and is dropped, and buildSlots still runs.
	 */
	void loadLevelData(int lid)
	{
		paused = false;
		
		//Init bullet pool
		bulletX =  new int[15];
		bulletY = new int[15];
		bulletTime = new long[15];
		bulletDx = new byte[15];
		bulletDy = new byte[15];
		bulletCount = 0;
		
		sprites = new SpriteSheet[25];

		System.gc();
		
		try
		{
			pageCount = 1; //summary page
			
			// One page per two sprite groups, rounded up. Example: 3 groups give 2 pages.
			if (game.assets.spriteCount > 0)
				pageCount += ((game.assets.spriteCount - 1) >> 1) + 1;
			
			if (game.assets.segmentCount > 1) pageCount++;

			page = 1; // summary

			// Skips 2 × lid bytes, then twice reads a little-endian 16-bit length and skips that
			// many bytes. The stream is left at this level's enemy count.
			InputStream isStream = getClass().getResourceAsStream ("/Levels.bin");
   
			isStream.skip (lid << 1);
			isStream.skip (isStream.read () + (isStream.read () << 8));
			isStream.skip (isStream.read () + (isStream.read () << 8));

			short enemyCount = (short)(isStream.read () + (isStream.read () << 8));
		
			// Number of sprites
			actorCount = enemyCount + 20 + (game.assets.segmentCount - 1 << 1);
			// Example for actorCount: 30 records and 4 segments give 30 + 20 + 6 = 56 entries.
			activeList = new short[actorCount];
			drawList = new short[actorCount];
    
			groupFirst = new short[game.assets.spriteCount];
			groupCounts = new short[game.assets.spriteCount];
			gateFirst = new short[game.assets.segmentCount];
			gateCounts = new short[game.assets.segmentCount];
									
			//init targets counts
			short mapMinX = game.assets.segmentStart[0];
			int mapMaxX = game.assets.segmentLength[0] + mapMinX;

			int xsite = 0;
			short ysite = 0;
			byte facing = 0;
			short carried = 0;
			short keyCount = 0;

			initialCounts = new short[game.assets.spriteCount];
			remaining = new short[game.assets.spriteCount];
			targetCounts = new short[game.assets.spriteCount][];
			counts = new short[game.assets.spriteCount][];

			// The level bounds grow to cover every sprite group and, below, every target segment.
			for (int x = 0; x < game.assets.spriteCount; x++)
			{
				targetCounts[x] = new short[6];
				counts[x] = new short[6];
				if (game.assets.spriteStart[x] < mapMinX) mapMinX = game.assets.spriteStart[x];
				int mapX = game.assets.spriteStart[x] + game.assets.spriteLength[x];

				if (mapX > mapMaxX) mapMaxX = mapX;
			}
         
			actors = new GameState[actorCount];

			//Initialise Sprites collections
			int n = 0;
			while (n < actorCount)        
				actors[n++] = new GameState (99);        

			goalCounts = new short[3];
			collected = new short[3];
			counters = new byte[game.assets.segmentCount];

			int keysNb = 0;
		 
			//Target info
			for (int i = 1; i < game.assets.segmentCount; i++)
			{                                  
				// A type 1 segment needs 3 hits, type 2 needs 2 and type 3 needs 1.
				counters[i - 1] = (byte)(4 - game.assets.segmentType[i]);
				goalCounts[game.assets.segmentType[i] - 1]++;
				collected[game.assets.segmentType[i] - 1] = 0;
				if (game.assets.segmentStart[i] < mapMinX)
				{
					mapMinX = game.assets.segmentStart[i];
				}                                   

				int xj = game.assets.segmentStart[i] + game.assets.segmentLength[i];
				if (xj > mapMaxX) mapMaxX = xj;                                                        

				if (game.assets.segmentType[i] == 1) keysNb++;  
			}  

			gateIndices = new byte[keysNb];
			guards = new short[keysNb];
			loadSprite ((byte) 22); 
			loadSprite ((byte) 24);
			loadSprite ((byte) 10);
			destroyed = new boolean[game.assets.segmentCount];
			actorIds = new short[game.assets.segmentCount];
			thresholds = new short[game.assets.segmentCount];                                     
			
			short slot = 0;
			short xi = 0; // gates placed
			short record = 0;
			short turretCount = 0;
			short walkerCount = 0;
			short agentCount = 0;

			game.addProgress(5);

			int nx = 0;
			// Each record adds progressStep hundredths of a progress unit, so the loop reports
			// about 50 units in all.
			int progressStep = 5000 / actorCount;
			int gi = -1;
			int gateGroup = -1;
			byte lastType = 0;
			
			//Populate sprite Grouping lists
			while (slot < actorCount)                
			{
				if ((nx += progressStep) >= 100)
				{
					nx -= 100;
					game.addProgress(1);
				}

				byte kind;
				// Record 0 is the hero. Records 1 to enemyCount are read as 10 bytes each (x, y,
				// kind, facing, carried, keyCount); after them comes one gate per segment, and
				// then the loop stops.
				if (record == 0)
				{
					kind = 0; // hero
				}
				else if (record <= enemyCount)
				{
					xsite = (short) (isStream.read() + (isStream.read() << 8));
					ysite = (short) (isStream.read() + (isStream.read() << 8));
					kind = (byte) isStream.read();
					facing = (byte) isStream.read();
					carried = (short) (isStream.read() + (isStream.read() << 8));
					keyCount = (short) (isStream.read() + (isStream.read() << 8));
				}
				else if (xi < game.assets.segmentCount)
				{                            
					kind = 10; // gate
					lastType = game.assets.segmentType[xi];
					facing = 0;
					// Gate position and landing threshold depend on the segment type. For types 2
					// and 3, bit 4 of flags at x / 8 puts the gate on the other side and sets
					// facing 1.
					switch (lastType)
					{
						case 0:
						case 1:
							xsite = game.assets.segmentStart[xi] + game.assets.segmentLength[xi] - 135;
							ysite = 25;
							thresholds[xi] = 90;
							break;
						case 2:                                     
							xsite = game.assets.segmentStart[xi];
							if ((game.assets.flags[xsite >> 3] & 4) != 0)
							{
								xsite += 86 - sprites[10].width;
								facing = 1;
							}
							else 
								xsite += 90;
							ysite = 66;
							thresholds[xi] = 97;
							break;
						case 3:
							xsite = game.assets.segmentStart[xi];
							if ((game.assets.flags[xsite >> 3] & 4) != 0)
							{
								xsite += 62 - sprites[10].width;
								facing = 1;
							}
							else 
								xsite += 66;
							ysite = 75;
							thresholds[xi] = 97;
							break;
						default:
							break;
					}                                       
				}									
				else
					kind = 99; 

				if (kind == 99) break;

				// Targets and gates inside a sprite group extend that group's range. Outside one,
				// inside a segment, they join the segment's range, and a first member that is not
				// a gate moves slot on once more.
				if (kind > 0 && kind <= 7 || kind == 10)
				{
					int g = game.assets.getSegmentIndex (xsite, 64);
					if (g != -1)
					{
						gi = g;
						if (groupCounts [g] == 0)
							groupFirst [g] = slot;
							
						// Mise à jour liste des cibles						
						remaining [g]++;
						targetCounts [g][kind - 1]++;
						groupCounts [g]++;																				
					}
					else
					{
						g = game.assets.getSegmentIndex (xsite, -128);
						if (g != -1)
						{
							gateGroup = g;
							if (gateCounts [g] == 0 )
							{
								gateFirst [g] = slot;
								if (kind != 10)
									slot++;
							}
							gateCounts [g]++;							
						}
					}
				}

				GameState curGameState = actors[slot];                                
				
				loadSprite (kind); // load sprites on demand

				curGameState.elapsedTime = tick;
			
				switch (kind)
				{
					case 0:                              
						hero = curGameState;
						// resetLevel runs before any gates or agents exist; actorIds[0] still 0
						// and agents still null make it skip those parts.
						resetLevel (-1);
						// These bounds, widened by 256, drive the out-of-bounds message in the
						// hero branch.
						hero.frame = mapMinX - 256;
						hero.keyCount = mapMaxX + 256;
						extraCount++;
						break;

					case 1:
						spawnActor (kind, facing > 0, xsite, ysite, slot);                                                        
						break;

					case 2:
						// A walker takes two entries, itself and a type 7 gun head right after it,
						// linked both ways through cursor. The head is placed 12 above the walker
						// and is counted as a record.
						spawnActor (kind, facing > 0, xsite, ysite, slot);
						curGameState.cursor = slot + 1; //pointer to the gun_head
						walkerCount++; 
						groupCounts [gi]++;
						slot++;
						record++; 
						actors[slot] = new GameState(7); // gun_head
						actors[slot].cursor = slot - 1; 
						loadSprite ((byte) 7);
						loadSprite ((byte) 20);
						spawnActor ((byte) 7, true, xsite, ysite, slot);			
						break;

					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
						// Standalone gun heads are always spawned unflipped.
						if (kind != 7)
							spawnActor (kind, facing > 0, xsite, ysite, slot);
						else spawnActor (kind, false, xsite, ysite, slot);
						
						// frame and keyCount are the patrol bounds from the record.
						curGameState.frame = carried;
						curGameState.keyCount = keyCount;      
					
						if (kind == 3)
						{
							turretCount++;
							break;
						}
						if (kind == 6) 
						{ 
							walkerCount++; 
							loadSprite ((byte) 20); 
						} 									 
						break;

					case 8:
					{
						// Agents go into the extra region, at the middle of their bounds and
						// waiting in state 2.
						GameState agent = actors[spawnActor (kind, false, (carried + keyCount) >> 1, ysite, -1)];
						agent.state = 2;
						agent.phase = 11;
						agent.frame = carried;
						agent.keyCount = keyCount;
						agentCount++;                                                        
						loadSprite((byte) 20);
						extraCount++;
						break;
					}
					   
					case 9: // Bomber
					{
						GameState bomber = actors[spawnActor (kind, facing > 0, xsite, ysite, -1)];                                                     
						bomber.frame = carried;
						// facing is a byte, so -1 comes from a stored 255. keyCount is the
						// turnaround point 150 before segment 0's start or 150 past its end.
						if (facing == -1) bomber.keyCount = game.assets.segmentStart [0] - 150;
						else bomber.keyCount = game.assets.segmentStart [0] + game.assets.segmentLength[0] + 150;
						bomber.state = 2;
						bomber.score = bomber.x; // starting position, restored on reset
						extraCount++;
						break;
					}
                  
					case 10:
					{
						// The gate is put at the first entry of its segment's range, and gates of
						// type-0 segments start at phase 3.
						int ai = spawnActor ((byte) 10, facing == 1, xsite, ysite, gateFirst [gateGroup]);                                                                                      
						actorIds [xi] = (short)ai;									
						if (lastType == 0) actors [ai].phase = 3; 
						destroyed [xi++] = false;									
						extraCount++;
						break;
					}
					default:
						break;
				}

				// Agents and bombers live in the extra region, so they take no entry of the record
				// range.
				if (kind != 8 && kind != 9)
					slot++;
				
				record++;
			}

			isStream.close ();

			int gateCount = 0;
			for (short i = 0; i < game.assets.segmentCount; i++)
				if (game.assets.segmentType[i] == 1) gateIndices[gateCount++] = (byte)i;

			for (short i = 0; i < game.assets.spriteCount; i++)
			{
				// Groups with no targets drop their summary page.
				if ((initialCounts[i] = remaining[i]) == 0) pageCount--;
			}

			turrets = new short[turretCount];
			walkers = new short[walkerCount];
			agents = new short[agentCount];
							
			short turretIndex = 0;
			short walkerIndex = 0;
			short agentIndex = 0;
			short actorIndex = 0;

			// Scans from entry 0, filling the three index lists in pool order until each count is
			// met.
			while (turretIndex < turretCount || walkerIndex < walkerCount || agentIndex < agentCount)
			{
				switch (actors[actorIndex].type)
				{
					case 2:
					case 6:
						walkers [walkerIndex++] = actorIndex;
						break;

					case 3:
						turrets [turretIndex++] = actorIndex;															
						break;

					case 8:
						agents [agentIndex++] = actorIndex;                                                                                                         
						break;
					default:
						break;
				}                       
				actorIndex++;
			}													
		}
		catch (Exception ex)
		{
		}
		buildSlots (); 
		System.gc();
	}
	
	static GameState []  actors;
	
	/**
	 * Restores segment 0, sends living agents back to wait, resets bombers to their start, frees
	 * type 21 actors and guards, loads the common sheets, and puts the hero stopped 40 before
	 * segment 0's end with full hull, energy and reserve. dir > 0 gives offset 8192.
	 */
	void resetLevel (int dir)
	{
		game.assets.resetAnimation (0);
		
		destroyed [0] = false;
		thresholds[0] = 90;		
		// The gate of segment 0 returns to y 25 after having sunk.
		if (actorIds[0] != 0) actors[actorIds[0]].y = 25;
		
		// agents is still null on the call from loadLevelData, which skips this block.
		if (agents != null)
		{						
			for (int i = 0; i < agents.length; i ++)
			{
				GameState ga1 = actors[agents [i]];
				if (ga1.type == 8 && ga1.state != 4)
				{
					ga1.x = (ga1.keyCount + ga1.frame) >> 1;
					ga1.state = 2;
					ga1.phase = 11;
				}
			}
			
			for (int i = 0; i < actorCount; i ++)
				if (actors[i].type == 9 && actors[i].state != 2)
				{
					actors[i].state = 2;
					actors[i].x = actors[i].score;
					actors[i].health = 45;
				}
				else if (actors[i].type == 21)
				{
					actors[i].type = 99;
				}
			
			// MainCanvas.elapsed at 2501 is past the 2500 during which paint shows the level
			// title, and messageUntil with kind -1 hides any message.
			MainCanvas.elapsed = 2501L;
			messageUntil = -3500L;
			messageKind = -1;
		}

		// Freed guards are no longer type 8, so update spawns new ones.
		for (int i = 0 ; i < guards.length; i++) 
		{
			GameState ga1 = actors[guards[i]];

			if (ga1 != null && ga1.type == 8)
			{	
				ga1.type = 99;
			}
		}
		// This tick's drawList may still hold the freed guards, and the collisions that follow
		// would look up the sheet of type 99.
		drawCount = 0;
		
		game.addProgress(2);
		loadSprite((byte) 0);
		
		game.addProgress(2);
		loadSprite((byte) 14);	
		
		game.addProgress(2);
		loadSprite((byte) 15);
		
		game.addProgress(2);
		loadSprite((byte) 21);
	
		game.addProgress(2);
		loadSprite((byte) 17);

		game.addProgress(2);
		loadSprite((byte) 16);
									
		game.addProgress(2);
		loadSprite((byte) 18);

		game.addProgress(2);
		loadSprite((byte) 19);

		game.addProgress(2);
		loadSprite((byte) 23);
		// The guns' impact spark, which every level's bullets spawn.
		loadSprite((byte) 20);

		game.addProgress(2);
		
		hero.type = 0;
		hero.offset = dir <= 0 ? 0 : 8192;
		hero.phase = 12;
		hero.cursor = 0;
		hero.score = 0;
		speed = 0;
		hero.y = thresholds [0];
		hero.x = game.assets.segmentStart[0] + game.assets.segmentLength[0] - 40;
		// seekPosition gets an offset of 16 on level 0 and 0 on any later level.
		int startOffset = game.level > 0 ? 0 : 16;
		
		game.assets.seekPosition(hero.x - 64, startOffset, hero.cursor <= 0);

		hero.startTime = tick;
		hero.state = 2; // stopped
        
		hullPoints = 100;
		energy = 100;
		
		reserve = ammoStarts [weaponIndex];
	}
	
	/**
	 * Returns 0 to maxi - 1 by making the remainder of nextInt() positive. maxi has to be
	 * positive, since 0 makes the remainder throw ArithmeticException.
	 */
	private int randomBelow(int maxi){ //maxi excluded
		int res = random.nextInt() % maxi;
		return res < 0 ? - res : res;
	}
	
	/**
	 * Draws every other slot from firstSlot: even indices when uneven is false, odd ones when
	 * true. paint calls it before and after the actors, so the jittered second slot of each pair
	 * covers them.
	 */
	private void paintSlots(boolean uneven)
	{
		int coord, y1;
		
		if (slotCount == 0) 
			return;
		
		int scx =  game.assets.scrollPos;
		int scy =  game.assets.verticalOffset;		
		
		SpriteSheet spr;
		spr = sprites[spriteKind];
		
		short fs = firstSlot;
		
		int i = uneven ? fs + ((fs & 1) == 0 ? 1 : 0) : fs + (fs & 1);
		
		while (i < slotCount && slots [0][i] < scx + 128)
		{
			coord = slots [0][i] - scx;
			y1 = slots [1][i] - scy;
			
			spr.posX = (short)coord;
			spr.posY = (short)y1;
			spr.setFrame (slotState [i]);
			spr.draw ();						
			i = i + 2;
		}
	}

	/**
	 * Draws the current page. Group pages show destroyed/target counts per type for up to two
	 * groups with targets, the segment page shows collected/goal for the three types, and the last
	 * page or beyond shows level, lives and score. The soft-key labels pulse.
	 */
	public void paintSummary(Graphics graphics)
	{
		byte spriteCount = game.assets.spriteCount;
		graphics.setFont(MenuPanel.smallFont);
		String title;
		if (page < pageCount)
			title = game.texts[26];
		else
			title = game.texts[27];
		int height = MenuPanel.smallFont.getHeight();
		int titleWidth = MenuPanel.smallFont.stringWidth(title);
		graphics.setColor(65280);
		graphics.drawString(title, 128 - titleWidth >> 1, 8, 0);
		if (page < pageCount)
		{
			// A group page is any page before the segment page when segments exist, or before the
			// last page when they do not.
			if (page < pageCount - 1 && game.assets.segmentCount > 1 || page == pageCount - 1 && game.assets.segmentCount == 1)
			{
				String label = game.texts[11];
				int i;
				// Starting at the page's first group, groups without targets are skipped. Labels
				// append 'A' plus the group index.
				for (i = (page - 1) * 2; i < spriteCount && initialCounts[i] == 0; i++);
				int last;
				short px;
				if (i < spriteCount - 1)
				{
					graphics.drawString(label + (char) (i + 65), 39, 23, 0);
					graphics.drawString(label + (char) (i + 66), 80, 23, 0);
					last = i + 1;
					px = 16;
				}
				else
				{
					if (i != spriteCount - 1)
						return;
					graphics.drawString(label + (char) (i + 65), 45, 23, 0);
					last = i;
					px = 40;
				}
				for (int g = i; g <= last; g++)
				{
					short py = 37;
					for (int k = 0; k < 6; k++)
					{
						String line = counts[g][k] + "/" + targetCounts[g][k];
						if (counts[g][k] != targetCounts[g][k])
							graphics.setColor(16711680);
						else
							graphics.setColor(65280);
						// Type icons are drawn only for the even group of a pair, in its column.
						if (g % 2 == 0)
						{
							sprites[22].posX = px;
							sprites[22].posY = py;
							sprites[22].setFrame(k);
							sprites[22].draw();
						}
						graphics.drawString(line, px + 35, py + 2, 0x10 | 4);
						py += 12;
					}
					px += 40;
				}
			}
			else
			{
				short py = 32;
				int px = 79;
				if (game.assets.segmentCount > 1)
				{
					for (int k = 0; k < 3; k++)
					{
						sprites[24].setFrame(k);
						String line = collected[k] + "/" + goalCounts[k];
						if (collected[k] != goalCounts[k])
							graphics.setColor(16711680);
						else
							graphics.setColor(65280);
						// Each row's text and icon are placed by fixed offsets for k 0, 1 and 2,
						// and py then moves down by that icon's height.
						graphics.drawString(line, px + 5, py + (k > 0 ? (k == 1 ? 13 : 15) : 20), 20);
						sprites[24].posX = (short) (px - sprites[24].widths[k]);
						sprites[24].posY = (short) (py - (k > 0 ? (k == 1 ? 7 : 5) : 0));
						sprites[24].draw();
						py += sprites[24].heights[k];
					}
				}
			}
		}
		else
		{
			short py = 32;
			int cx = 64;
			graphics.setColor(65280);
			for (int k = 0; k < 4; k++)
			{
				String line = game.texts[35 + k];
				switch (k)
				{
					case 0:
						if (page > pageCount)
							line = game.texts[8];
						graphics.drawString(line, cx - (MenuPanel.smallFont.stringWidth(line) >> 1), py, 20);
						py += 10;
						if (game.level == 12)
						{
							line = game.texts[34];
							break;
						}
						line = game.texts[(game.level - 1) / 2 + 28];
						break;
					case 1:
						line = line + " " + game.level;
						break;
					case 2:
						if (page > pageCount)
						{
							String extra = game.texts[48];
							graphics.drawString(extra, cx - (MenuPanel.smallFont.stringWidth(extra) >> 1), py, 20);
							py += 10;
							line = game.texts[37];
						}
						line = line + " " + game.lives;
						break;
					case 3:
						line = line + " " + game.score;
						break;
					default:
						break;
				}
				graphics.drawString(line, cx - (MenuPanel.smallFont.stringWidth(line) >> 1), py, 20);
				py += 15;
			}
		}
		String rightLabel;
		if (MainCanvas.elapsed == 0)
			rightLabel = game.texts[10];
		else
			rightLabel = game.texts[20];
		int rightWidth = MenuPanel.smallFont.stringWidth(rightLabel);
		graphics.setColor(0);
		graphics.fillRect(128 - rightWidth - 8, 115 + (height >> 1), rightWidth, height);
		// Pulsing soft key labels
		if (game.pulse >= 205 || game.pulse <= 50)
			game.pulseStep = (byte) -game.pulseStep;
		// pulse moves by 32 per paint and reverses at 205 or above and at 50 or below. The right
		// label takes it in the second byte of the color and the left label takes 255 - pulse.
		game.pulse += game.pulseStep * 32;
		graphics.setColor(game.pulse << 8 & 0xff00);
		graphics.setFont(MenuPanel.smallFont);
		graphics.drawString(rightLabel, 128 - rightWidth - 7, 115, 0);
		String leftLabel = game.texts[25];
		int leftWidth = MenuPanel.smallFont.stringWidth(leftLabel);
		graphics.setColor(0);
		graphics.fillRect(8, 115 + (height >> 1), leftWidth, height);
		graphics.setColor(255 - game.pulse << 8 & 0xff00);
		graphics.drawString(leftLabel, 8, 115, 0);
	}

	/**
	 * Adds a vertical pair of trail points at x - 5, or at x + width + 5 when bit 0x2000 of offset
	 * is clear. This happens only for climb or dive phases 13 to 18, early turn phases 19 to 22,
	 * and state 5 phases 0 to 8. Example: phase 14 gives y offsets 16 and 19.
	 */
	public void addTrailPoint()
	{
		int dx = -5;
		int top = 0;
		int bottom = 0;
		int add = 0;
		if ((hero.offset & 0x2000) == 0)
			dx = sprites[0].width + 5;
		if (hero.phase > 12 && hero.phase < 19)
		{
			top = 0 + (18 - hero.phase) * 4;
			bottom = top + 3;
			add = 1;
		}
		else if (hero.state == 6 && hero.phase > 18 && hero.phase < 23)
		{
			int step = hero.phase - 18;
			top = 11 - step * 3;
			bottom = 12 + step * 3;
			add = 1;
		}
		else if (hero.state == 5 && hero.phase < 9)
		{
			bottom = trailOffsets[hero.phase];
			top = 23 - bottom;
			add = 1;
		}
		if (add != 0)
		{
			trail[0][trailHead] = hero.x + dx;
			trail[1][trailHead] = hero.y + top;
			trail[0][trailHead + 1] = hero.x + dx;
			trail[1][trailHead + 1] = hero.y + bottom;
			// trailHead moves by 2 around the 40 entries, and trailLength stops at 20 pairs.
			trailHead = (trailHead + 2) % 40;
			if (++trailLength > 20)
				trailLength = 20;
		}
	}

	/**
	 * i starts at the oldest kept pair, (20 - length) × 2 past trailHead. Example: head 6 and
	 * length 5 give 36, then 38, 0, 2 and 4, the newest.
	 */
	public void paintTrail(Graphics graphics)
	{
		int i = ((20 - trailLength << 1) + trailHead) % 40;
		int scx = game.assets.scrollPos;
		int scy = game.assets.verticalOffset;
		graphics.setColor(16777215);
		int count = trailLength;
		for (int k = 0; k < count; k++)
		{
			int x1 = trail[0][i] - scx;
			graphics.drawLine(x1, trail[1][i] - scy, x1, trail[1][i] - scy);
			int x2 = trail[0][i + 1] - scx;
			graphics.drawLine(x2, trail[1][i + 1] - scy, x2, trail[1][i + 1] - scy);
			// Points outside the view shorten the trail. Visible pairs spread apart by one in each
			// direction on even ticks.
			if (x2 >= 0 && x2 <= 128)
			{
				if ((tick & 1) == 0)
				{
					trail[1][i]--;
					trail[1][i + 1]++;
				}
			}
			else
				trailLength--;
			i = (i + 2) % 40;
		}
	}

	// Group of actors near the hero: index + 100 for a sprite group, plain index for a gate group
	int findNearest()
	{
		// Probes sprite groups 100 behind and 144 ahead, then segments at +72, 0 and -72; the
		// first one found wins.
		int ai = game.assets.getSegmentIndex(hero.x - 100, 64);
		if (ai > -1)
			return ai + 100;
		ai = game.assets.getSegmentIndex(hero.x + 144, 64);
		if (ai > -1)
			return ai + 100;
		ai = game.assets.getSegmentIndex(hero.x + 72, -128);
		if (ai > -1)
			return ai;
		ai = game.assets.getSegmentIndex(hero.x, -128);
		if (ai > -1)
			return ai;
		ai = game.assets.getSegmentIndex(hero.x - 72, -128);
		if (ai > -1)
			return ai;
		return -1;
	}

	/**
	 * Draws actor i when any part of it is in view and marks it onScreen, which update() reads on the
	 * next tick. Bombers and agents out of view get an edge indicator.
	 */
	public void paintActor(int i, Graphics graphics)
	{
		int scx = game.assets.scrollPos;
		int scy = game.assets.verticalOffset;
		GameState ga = actors[i];
		byte type = ga.type;
		System.out.println("type : " + type);
		short w = sprites[type].width;
		if (ga.x + w > scx && ga.x < scx + 128)
		{
			ga.onScreen = true;
			SpriteSheet spr = sprites[type];
			spr.setFrame(ga.phase);
			spr.transform = ga.offset;
			spr.posX = (short) (ga.x - scx);
			// Dead gun heads are left unmarked and undrawn.
			if (type == 7 && ga.state == 4)
			{
				ga.onScreen = false;
				return;
			}
			spr.posY = (short) (ga.y - scy);
			if (type == 0)
			{
				graphics.setColor(1048575);
				// In braking state 11, two lines from fixed points near segment 0's end reach the
				// hero, one drawn before the sprite and one after.
				if (ga.state == 11)
				{
					graphics.setColor(16777215);
					int xfin = game.assets.segmentStart[0] + game.assets.segmentLength[0];
					graphics.drawLine(xfin - scx - 59, 93 - scy, spr.posX + 18, spr.posY + 12);
					spr.draw();
					graphics.drawLine(xfin - scx - 39, 110 - scy, spr.posX + 18, spr.posY + 12);
				}
				else if (ga.state != 12)
				{
					// At state 7 phase 23 the hero is drawn 8 left and 5 lower.
					if (ga.state == 7 && ga.phase == 23)
					{
						spr.posX -= 8;
						spr.posY += 5;
					}
					spr.draw();
					// Muzzle flash
					if (muzzleFlash && (tick & 1) == 0 && hero.state == 1 && hero.phase < 28 && FRAME_DATA[hero.phase][0] != -1)
					{
						// The FRAME_DATA row for the phase gives the flash frame and position.
						// With bit 0x2000 set, x is measured from the sprite's right edge, and
						// column 3 picks the flash transform.
						SpriteSheet flash = sprites[23];
						flash.setFrame(FRAME_DATA[hero.phase][0]);
						if (hero.offset != 0 && (hero.offset & 0x2000) != 0)
							flash.posX = (short) (hero.x + sprites[0].width - FRAME_DATA[hero.phase][1] - flash.width - scx);
						else
							flash.posX = (short) (hero.x + FRAME_DATA[hero.phase][1] - scx);
						flash.posY = (short) (hero.y + FRAME_DATA[hero.phase][2] - scy);
						switch (FRAME_DATA[hero.phase][3])
						{
							case 0:
								flash.transform = hero.offset;
								break;
							case 1:
								flash.transform = hero.offset | 0x4000;
								break;
							case 2:
								if ((hero.offset & 0x2000) != 0)
								{
									flash.transform = 0;
									break;
								}
								flash.transform = 8192;
								break;
							default:
								break;
						}
						flash.draw();
					}
				}
			}
			else if (type == 8)
			{
				spr.draw();
				// Agents show the flash on even ticks while attacking in state 13.
				if (ga.phase < 28 && FRAME_DATA[ga.phase][0] != -1 && ga.state == 13 && (tick & 1) == 0)
				{
					SpriteSheet flash = sprites[23];
					flash.setFrame(FRAME_DATA[ga.phase][0]);
					if (ga.offset != 0 && (ga.offset & 0x2000) != 0)
						flash.posX = (short) (ga.x + sprites[0].width - FRAME_DATA[ga.phase][1] - flash.width - scx);
					else
						flash.posX = (short) (ga.x + FRAME_DATA[ga.phase][1] - scx);
					flash.posY = (short) (ga.y + FRAME_DATA[ga.phase][2] - scy);
					switch (FRAME_DATA[ga.phase][3])
					{
						case 0:
							flash.transform = ga.offset;
							break;
						case 1:
							flash.transform = ga.offset | 0x4000;
							break;
						case 2:
							if ((ga.offset & 0x2000) != 0)
							{
								flash.transform = 0;
								break;
							}
							flash.transform = 8192;
							break;
						default:
							break;
					}
					flash.draw();
				}
			}
			else
			{
				// Bombers are drawn only while flying in state 1.
				if (type == 9 && ga.state != 1)
					return;
				spr.draw();
			}
		}
		else if (type == 9)
		{
			// Off-screen bomber indicator
			if (ga.state != 1)
				return;
			// The indicator is drawn while tick bit 8 is clear, so it blinks 8 ticks on and 8 off
			// at the near edge.
			if ((tick & 8) == 0)
			{
				int x;
				if (ga.x > scx)
					x = 128 - bomberImage.getWidth() - 2;
				else
					x = 1;
				MainCanvas.directGraphics.drawImage(bomberImage, x, ga.y - scy + 2, 0, ga.offset);
			}
		}
		else if (type == 8 && (tick & 4) == 0 && ga.state == 1)
		{
			// Off-screen arrow for a nearby agent
			int dh = hero.x - ga.x;
			if (dh < 0)
				dh = -dh;
			// Agents within 256 of the hero get an arrow that blinks 4 ticks on and 4 off.
			if (dh < 256)
			{
				int x;
				if (ga.x > scx)
					x = 128 - arrowImage.getWidth() - 2;
				else
					x = 1;
				MainCanvas.directGraphics.drawImage(arrowImage, x, ga.y - scy + 8, 0, ga.offset);
			}
		}
	}

	/**
	 * Clears onScreen over the same ranges that update walks, so paintActor's flags describe this
	 * frame.
	 */
	public void paint(Graphics graphics)
	{
		painting = false;
		// While paused, drawing is clipped below topMargin and the panel is skipped.
		if (paused)
			graphics.setClip(0, game.assets.topMargin, 128, 128 - game.assets.topMargin);
		paintSlots(false);
		paintTrail(graphics);
		System.out.println("main");
		for (int i = firstIndex; i < endIndex; i++)
		{
			// onScreen is cleared first, so only actors drawn this frame count as visible.
			actors[i].onScreen = false;
			if (actors[i].type != 99)
				paintActor(i, graphics);
		}
		System.out.println("additional");
		for (int i = actorCount - (20 + extraCount); i < actorCount; i++)
		{
			actors[i].onScreen = false;
			if (actors[i].type != 99)
				paintActor(i, graphics);
		}
		System.out.println("hero");
		paintActor(0, graphics);
		paintSlots(true);
		if (paused)
		{
			graphics.setClip(0, 0, 128, 128);
			painting = true;
			return;
		}
		// Digits are cut from digitsImage with 3-wide clips by offsetting the image by digit × 3.
		// The score uses the image's lower half and the reserve its upper half. Six score digits
		// are drawn right to left from x 123, 4 apart.
		int digitHeight = digitsImage.getHeight() / 2;
		int digitWidth = 3;
		int panelY = 128 - panelImage.getHeight();
		graphics.drawImage(panelImage, 0, panelY, 20);
		int value = displayScore;
		int dx = 123;
		for (int k = 0; k < 6; k++)
		{
			graphics.setClip(dx, panelY + 2, digitWidth, digitHeight);
			MainCanvas.directGraphics.drawImage(digitsImage, dx - value % 10 * digitWidth, panelY + 2 - digitHeight, 20, 0);
			value /= 10;
			dx -= 4;
		}
		// While stopped in game.state 0, the reserve and weapon blink every 4 ticks; otherwise
		// they stay drawn.
		if (hero.state == 2 && (tick & 4) == 0 || hero.state != 2 || game.state != 0)
		{
			graphics.setClip(119, panelY + 10, digitWidth, digitHeight);
			MainCanvas.directGraphics.drawImage(digitsImage, 119 - reserve / 10 * digitWidth, panelY + 10, 20, 0);
			graphics.setClip(123, panelY + 10, digitWidth, digitHeight);
			MainCanvas.directGraphics.drawImage(digitsImage, 123 - reserve % 10 * digitWidth, panelY + 10, 20, 0);
			graphics.setClip(0, 0, 128, 128);
			SpriteSheet weapon = null;
			int wx = 104;
			int wy = 0;
			switch (weaponIndex)
			{
				case 0:
				case 1:
					weapon = sprites[15];
					weapon.setFrame(weaponIndex);
					wx = 104;
					wy = panelY + 9;
					break;
				case 2:
					weapon = sprites[14];
					weapon.setFrame(0);
					wy = panelY + 8;
					break;
				default:
					break;
			}
			weapon.transform = 0;
			weapon.posX = (short) wx;
			weapon.posY = (short) wy;
			weapon.draw();
		}
		graphics.setClip(0, 0, 128, 128);
		if (MainCanvas.elapsed < 2500 && game.state == 0)
		{
			String s = game.texts[36] + " " + game.level;
			graphics.setFont(MenuPanel.titleFont);
			int sw = MenuPanel.titleFont.stringWidth(s);
			graphics.setColor(0);
			graphics.drawString(s, 128 - sw >> 1, 64, 4 | 0x10);
		}
		// Each bar has up to 11 segments, 6 apart. Speed is scaled by 11/6, and energy and hull by
		// 11/100. Example: energy 50 shows 5 segments.
		int bars = speed * 11 / 6;
		int by = 7 + panelY;
		int bx = 26;
		graphics.setColor(2373869);
		for (int k = 0; k < bars; k++)
		{
			graphics.fillRect(bx, by, 5, 2);
			bx += 6;
		}
		bars = energy * 11 / 100;
		by = 2 + panelY;
		bx = 26;
		graphics.setColor(10944733);
		for (int k = 0; k < bars; k++)
		{
			graphics.fillRect(bx, by, 5, 2);
			bx += 6;
		}
		bars = hullPoints * 11 / 100;
		by = 12 + panelY;
		bx = 26;
		graphics.setColor(116038);
		for (int k = 0; k < bars; k++)
		{
			graphics.fillRect(bx, by, 5, 2);
			bx += 6;
		}
		// A message shows for 3000 of MainCanvas.elapsed after messageUntil.
		if (messageUntil + 3000 > MainCanvas.elapsed && messageKind >= 0)
		{
			graphics.setFont(MenuPanel.smallFont);
			String s = game.texts[39 + messageKind];
			int x = 128 - MenuPanel.smallFont.stringWidth(s) >> 1;
			graphics.setColor(16777215);
			graphics.setClip(0, 0, 128, 128);
			graphics.drawString(s, x, 15, 0x20 | 4);
			if (messageKind >= 3)
			{
				String s1 = game.texts[39 + messageKind + 1];
				int x1 = 128 - MenuPanel.smallFont.stringWidth(s1) >> 1;
				graphics.setColor(16777215);
				graphics.drawString(s1, x1, 30, 0x20 | 4);
			}
		}
		painting = true;
	}

	/**
	 * Does nothing with no energy, and speeds up when already moving right. In flight it starts
	 * state 5 facing right with a 3-tick delay: a tilted hero steps one phase toward level flight,
	 * and a level one starts at phase 10 with no delay. At state 5 phase 9 it starts the state 6
	 * turn.
	 */
	public void pressRight()
	{
		if (energy == 0)
			return;
		if (hero.cursor > 0)
			changeSpeed(true);
		else
		{
			if (hero.state == 10)
			{
				hero.state = 1;
				hero.score = 0;
			}
			if (hero.state == 1)
			{
				hero.state = 5;
				hero.elapsedTime = tick;
				hero.bonus = 3;
				facingRight = true;
				if (hero.phase != 11 && hero.phase != 15 && hero.phase != 16 && hero.phase != 12)
				{
					if (hero.phase < 15)
					{
						hero.phase++;
						hero.score++;
					}
					else if (hero.phase > 16)
					{
						hero.phase--;
						hero.score--;
					}
				}
				else
				{
					hero.bonus = 0;
					hero.phase = 10;
					hero.score = 0;
				}
			}
			else if (hero.state == 5 && hero.phase == 9)
			{
				hero.phase = 20;
				hero.state = 6;
				hero.elapsedTime = tick;
				actionCode = 52;
				lastAction = -3;
			}
		}
	}

	/**
	 * Does the same as pressRight for moving left, with actionCode 54 and lastAction -4. From a
	 * standstill (cursor 0, state 2) it instead takes off leftward through state 9 at speed 1.
	 */
	public void pressLeft()
	{
		if (energy == 0)
			return;
		if (hero.cursor < 0)
			changeSpeed(true);
		else if (hero.cursor > 0)
		{
			if (hero.state == 10)
			{
				hero.state = 1;
				hero.score = 0;
			}
			if (hero.state == 1)
			{
				hero.state = 5;
				hero.elapsedTime = tick;
				hero.bonus = 3;
				facingRight = false;
				if (hero.phase != 11 && hero.phase != 15 && hero.phase != 16 && hero.phase != 12)
				{
					if (hero.phase < 15)
					{
						hero.phase++;
						hero.score++;
					}
					else if (hero.phase > 16)
					{
						hero.phase--;
						hero.score--;
					}
				}
				else
				{
					hero.bonus = 2;
					hero.phase = 10;
					hero.score = 0;
				}
			}
			else if (hero.state == 5 && hero.phase == 9)
			{
				hero.state = 6;
				hero.elapsedTime = tick;
				hero.phase = 20;
				actionCode = 54;
				lastAction = -4;
			}
		}
		else if (hero.state == 2)
		{
			// Take off from the start position
			speed = 1;
			hero.cursor = -1;
			hero.score = 0;
			hero.state = 9;
		}
	}

	/**
	 * Each call climbs one phase and lowers score by 1, down to phase 13 at score -3. It is
	 * blocked at y 15 or less, with no energy, or within bonus ticks of the last step. Reaching 13
	 * at speed 6 drops speed to 5, and in descent state 10 the hero levels out at phase 11.
	 */
	public void pressUp()
	{
		if (tick - hero.elapsedTime >= hero.bonus && energy != 0)
		{
			if (hero.y <= 15)
				return;
			if (hero.state == 1)
			{
				hero.elapsedTime = tick;
				hero.bonus = 1;
				if (hero.phase <= 18 && hero.phase > 13)
				{
					hero.score--;
					if (hero.phase == 16)
						hero.phase = 11;
					else
						hero.phase--;
					if (hero.phase == 13 && speed == 6)
						speed--;
				}
				else if (hero.phase == 11 || hero.phase == 12)
				{
					hero.score--;
					hero.phase = 15;
				}
			}
			else if (hero.state == 10)
			{
				hero.score--;
				hero.phase = 11;
				hero.state = 1;
			}
		}
	}

	/**
	 * The reverse of pressUp. Phases 13 to 17 step down (15 wraps to 11), each adding 1 to score,
	 * and phase 11 enters descent state 10. From state 10 the hero returns to flight at phase 16.
	 * At state 5 phase 9 it starts the state 8 sequence, 5 higher and 1 to the left.
	 */
	public void pressDown()
	{
		if (tick - hero.elapsedTime < hero.bonus)
			return;
		if (hero.state == 1)
		{
			hero.bonus = 1;
			hero.elapsedTime = tick;
			if (hero.phase < 18 && hero.phase >= 13)
			{
				hero.score++;
				if (hero.phase == 15)
					hero.phase = 11;
				else
					hero.phase++;
				if (hero.phase == 18 && speed == 6)
					speed--;
			}
			else if (hero.phase == 11)
			{
				hero.score++;
				hero.state = 10;
			}
		}
		else if (hero.state == 10)
		{
			hero.state = 1;
			hero.elapsedTime = tick;
			hero.phase = 16;
		}
		else if (hero.state == 5 && hero.phase == 9)
		{
			hero.bonus = 0;
			hero.state = 8;
			hero.elapsedTime = tick;
			hero.phase = 28;
			hero.offset = facingRight ? 0 : 8192;
			speed = speed > 0 ? speed - 1 : 0;
			hero.score = 0;
			hero.x--;
			hero.y -= 5;
		}
	}

	/**
	 * Works only in flight or descent, and keeps speed within 3 to 6.
	 */
	void changeSpeed(boolean faster)
	{
		if (hero.state != 1 && hero.state != 10)
			return;
		if (!faster && --speed < 3)
			speed = 3;
		else if (faster && ++speed > 6)
			speed = 6;
	}

	/**
	 * Makes a projectile for the hero or a bomber. spawnActor turns shots 50 and 52 into shells
	 * (type 15) and 51 into a bomb (type 14), and this method sets their horizontal speed and
	 * fall.
	 */
	void spawnShot(int index, byte shot)
	{
		GameState ga = actors[index];
		switch (ga.type)
		{
			case 0:
				switch (shot)
				{
					case 50:
					case 52:
					{
						int x;
						int y;
						if (hero.offset == 0)
						{
							x = hero.x + 11;
							y = hero.y + 10;
						}
						else
						{
							x = hero.x + 4;
							y = hero.y + 10;
						}
						int ai = spawnActor(shot, hero.cursor < 0, x, y, -1);
						if (ai != -1)
						{
							// A hero's shell moves at the hero's cursor × speed.
							actors[ai].cursor = hero.cursor * speed;
							actors[ai].frame = 1;
						}
						break;
					}
					case 51:
					{
						// The bomb is thrown ahead, faster than the helicopter: by 6 in level
						// flight, less in a steeper dive, which adds to its fall instead. For
						// example, tilt 3 adds 4 to its speed and 2 to its fall.
						int tilt = hero.score < 0 ? 0 : hero.score;
						if (hero.state == 10)
							tilt = 0;
						int slowdown = 6;
						int drop = 0;
						switch (tilt)
						{
							case 0:
								slowdown = 6;
								drop = 0;
								break;
							case 1:
								slowdown = 5;
								drop = 1;
								break;
							case 2:
								slowdown = 5;
								drop = 1;
								break;
							case 3:
								slowdown = 4;
								drop = 2;
								break;
							default:
								break;
						}
						int ai;
						if (hero.offset == 0)
						{
							ai = spawnActor((byte) 51, true, hero.x + 13, hero.y + 10, -1);
							if (ai != -1)
								actors[ai].cursor = hero.cursor * speed - slowdown;
						}
						else
						{
							ai = spawnActor((byte) 51, false, hero.x + 4, hero.y + 10, -1);
							if (ai != -1)
								actors[ai].cursor = hero.cursor * speed + slowdown;
						}
						if (ai == -1)
							break;
						// In descent, or when the hero is level or climbing (score below 1), the
						// bomb starts with no fall.
						if (hero.state == 10)
							actors[ai].score = 0;
						else
							actors[ai].score = hero.score < 1 ? 0 : hero.score + drop;
						actors[ai].phase = tilt;
						actors[ai].frame = 1;
						break;
					}
					default:
						break;
				}
				break;
			case 9:
				switch (shot)
				{
					case 50:
					case 52:
					{
						int x;
						if (ga.cursor < 0)
							x = ga.x + 30;
						else
							x = ga.x + 20;
						int y = ga.y + 12;
						int ai = spawnActor(shot, ga.cursor < 0, x, y, -1);
						if (ai != -1)
						{
							actors[ai].frame = -1;
							// A bomber's shells move at twice its cursor.
							actors[ai].cursor = ga.cursor << 1;
						}
						break;
					}
					default:
						break;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Special fire uses the current weapon's ammo and cooldown. Normal fire cycles the weapon
	 * while stopped and adds a bullet while in flight.
	 */
	void fire(boolean special)
	{
		if (special)
		{
			// With no reserve only cheatUnlocked can fire, and it refills the reserve first.
			if (reserve == 0)
			{
				if (!game.cheatUnlocked)
					return;
				reserve = ammoStarts[weaponIndex];
			}
			// A special shot needs flight or descent and more than nextFire ticks since
			// hero.startTime. nextFire then becomes this weapon's cooldown of 25, 17 or 10.
			if ((hero.state == 10 || hero.state == 1) && hero.startTime + nextFire < tick)
			{
				hero.startTime = tick;
				nextFire = cooldowns[weaponIndex];
				switch (weaponIndex)
				{
					case 0:
						spawnShot(0, (byte) 52);
						break;
					case 1:
						spawnShot(0, (byte) 50);
						break;
					case 2:
						game.playSound(4, false);
						spawnShot(0, (byte) 51);
						break;
					default:
						break;
				}
				reserve--;
			}
		}
		else if (hero.state == 2)
		{
			// Cycle the weapon while standing
			if (hero.startTime + 15 < tick)
			{
				// Weapons cycle 1, 0, 2, 1, at most once every 16 ticks.
				if (--weaponIndex < 0)
					weaponIndex = 2;
				hero.startTime = tick;
			}
		}
		else if (hero.state == 1)
		{
			hero.startTime = tick;
			muzzleFlash = true;
			// Bullet speed is 4 × speed, split by the tilt |score| and signed by cursor and score.
			// Example: speed 6 at tilt 3 gives vx 16 and vy 12.
			int base = speed << 2;
			int tilt = hero.score < 0 ? -hero.score : hero.score;
			if (hero.state == 10)
				tilt = 0;
			int vx = base;
			int vy = 0;
			switch (tilt)
			{
				case 0:
					vx = base;
					vy = 0;
					break;
				case 1:
					vx = base * 5 / 6;
					vy = base / 6 + 1;
					break;
				case 2:
					vx = base * 5 / 6;
					vy = base / 6 + 2;
					break;
				case 3:
					vx = base * 4 / 6;
					vy = base * 2 / 6 + 4;
					break;
				default:
					break;
			}
			if (hero.score < 0)
				vy = -vy;
			if (hero.cursor < 0)
			{
				vx = -vx;
				// The bullet starts FRAME_DATA column 1 in from the side it flies toward, at the
				// height of column 2.
				bulletX[bulletCount] = hero.x + FRAME_DATA[hero.phase][1];
			}
			else
				bulletX[bulletCount] = hero.x + sprites[0].width - FRAME_DATA[hero.phase][1];
			bulletY[bulletCount] = hero.y + FRAME_DATA[hero.phase][2];
			bulletDx[bulletCount] = (byte) vx;
			bulletDy[bulletCount] = (byte) vy;
			bulletTime[bulletCount] = tick;
			// When the pool is full, later bullets keep overwriting entry 14.
			if (++bulletCount >= 15)
				bulletCount = 14;
			game.playSound(3, true);
		}
	}

	/**
	 * Fills actors[index]. With index -1 it takes the highest free entry in the extra region,
	 * after resetting it to x, y and type 0, and returns -1 if none is free. The return value is
	 * the entry used.
	 */
	int spawnActor(byte type, boolean flipped, int x, int y, int index)
	{
		GameState ga = null;
		int requested = index;
		if (index == -1)
		{
			// Look for a free slot among the extra actors
			int i = actorCount - 1;
			while (i > actorCount - (20 + extraCount))
			{
				if (actors[i].type != 99)
				{
					i--;
					continue;
				}
				index = i;
				ga = actors[i];
				ga.x = x;
				ga.y = y;
				ga.type = 0;
				break;
			}
			if (ga == null)
				return -1;
		}
		else
			ga = actors[index];
		switch (type)
		{
			case 1:
				ga.type = type;
				ga.phase = 0;
				ga.score = 0;
				ga.state = 2;
				ga.x = x;
				ga.y = y;
				ga.health = 50;
				break;
			case 2:
				ga.type = type;
				ga.phase = 0;
				ga.score = 0;
				ga.state = 2;
				ga.x = x;
				ga.y = y;
				ga.health = 120;
				break;
			case 3:
			case 4:
			case 5:
			case 6:
			case 8:
			case 9:
				ga.phase = 0;
				ga.type = type;
				ga.score = 0;
				if (flipped)
				{
					ga.cursor = -1;
					ga.offset = 0;
				}
				else
				{
					ga.cursor = 1;
					ga.offset = 8192;
				}
				switch (type)
				{
					case 3:
						ga.bonus = 1;
						ga.health = 10;
						break;
					case 4:
						ga.bonus = 3;
						ga.health = 30;
						break;
					case 5:
						ga.bonus = 2;
						ga.health = 15;
						break;
					case 6:
						ga.bonus = 4;
						ga.health = 20;
						break;
					case 8:
						ga.health = 10;
						ga.bonus = 0;
						if (arrowImage == null)
						{
							try
							{
								arrowImage = Image.createImage("/i_arrow.png");
							}
							catch (Exception ex) { }
						}
						break;
					case 9:
						ga.health = 45;
						ga.bonus = 0;
						if (bomberImage == null)
						{
							try
							{
								bomberImage = Image.createImage("/i_bomber.png");
							}
							catch (Exception ex) { }
						}
						break;
					default:
						break;
				}
				ga.elapsedTime = tick;
				ga.state = 1;
				ga.x = x;
				ga.y = y;
				break;
			case 7:
				ga.type = type;
				ga.phase = 0;
				ga.state = 2;
				ga.startTime = 0L;
				ga.score = 0;
				ga.health = 120;
				if (flipped)
				{
					// For a gun head, flipped means placing it on the walker linked by cursor, 12
					// above.
					ga.x = actors[ga.cursor].x;
					ga.y = actors[ga.cursor].y - 12;
					break;
				}
				ga.x = x;
				ga.y = y;
				break;
			case 10:
				ga.bonus = 4;
				ga.state = 2;
				ga.x = x;
				ga.y = y;
				ga.phase = 0;
				ga.type = type;
				break;
			case 16:
			case 20:
				ga.phase = 0;
				ga.cursor = 0;
				ga.score = 0;
				ga.elapsedTime = tick;
				ga.bonus = 0;
				ga.x = x;
				ga.y = y;
				ga.type = type;
				break;
			case 17:
			case 18:
			case 19:
			{
				ga.phase = 0;
				ga.cursor = 0;
				ga.score = 0;
				ga.elapsedTime = tick;
				ga.bonus = 1;
				int shift = type == 18 ? 1 : 0;
				// Center the effect over the actor it replaces
				if (requested > 0)
				{
					// When replacing an actor, effect 18 is moved back by half the size difference
					// and 17 and 19 by the full difference, centring or aligning them on it.
					ga.x -= sprites[type].width - sprites[ga.type].width >> shift;
					ga.y -= sprites[type].height - sprites[ga.type].height >> shift;
				}
				ga.type = type;
				// The sound plays only when the effect is not flipped.
				if (!flipped)
					game.playSound(2, false);
				break;
			}
			case 21:
				ga.elapsedTime = tick;
				ga.phase = 0;
				ga.type = type;
				ga.score = 0;
				if (flipped)
				{
					ga.cursor = -4;
					ga.offset = 0;
				}
				else
				{
					ga.cursor = 4;
					ga.offset = 8192;
				}
				// keyCount records the spawn tick for type 21's 60-tick life.
				ga.keyCount = (int) tick;
				break;
			case 50:
			case 51:
			case 52:
				// Shot 51 becomes a bomb whose fall is set by spawnShot. Shots 50 and 52 become
				// shells falling 3 per step, with phase 1 for 50 and 0 for 52.
				if (type == 51)
				{
					ga.type = 14;
					ga.phase = 0;
				}
				else
				{
					ga.type = 15;
					ga.phase = type == 50 ? 1 : 0;
				}
				ga.offset = flipped ? 0 : 8192;
				ga.x = x;
				ga.y = y;
				ga.score = type != 51 ? 3 : 0;
				ga.startTime = tick;
				ga.elapsedTime = tick;
				ga.bonus = 0;
				break;
			default:
				break;
		}
		return index;
	}

	/**
	 * Places two slots per spriteSpacing-spaced step along each sprite group. The second slot is
	 * jittered up to 7 across and 4..7 lower. Entries left over copy the last placed slot.
	 */
	void buildSlots()
	{  
		slotCount = 0;
		for (byte i = 0; i < game.assets.spriteCount ; i++)
		{
			// Allocates (length - 2 × spriteSpacing) / spriteSpacing pairs, which is never fewer than
			// the loop makes. Example: length 100 and spacing 10 give 8 pairs but place 7, so the
			// last 2 entries are copies.
			int diff = game.assets.spriteLength[i] - game.assets.spriteSpacing[i] * 2;
			if (diff > 0)
				slotCount += diff / game.assets.spriteSpacing[i];
		}
		slotCount <<= 1;
		// Slot frames are chosen as twice randomBelow(maxFrames), so they stay even (intact): 0 to
		// 8 for variant 0 and 0 to 6 otherwise.
		int maxFrames = 1;
		switch (game.assets.variant)
		{
			case 0:
				spriteKind = 13;
				maxFrames = 5;
				break; 
			case 1:
				spriteKind = 11;
				maxFrames = 4;
				break;
			case 2:
				spriteKind = 12;																		
				maxFrames = 4;
				break;
			default:
				break;
		}
		
		if (slotCount > 0)
		{
			loadSprite (spriteKind);

			slots = new int[2][slotCount];
			slotState = new byte[slotCount];
						
			int si = 0;
			short maxY = sprites[spriteKind].height;																
			int hw, hi, x2;

			for (byte i = 0; i < game.assets.spriteCount ; i++)				
			{
				x2 = game.assets.spriteStart[i] + game.assets.spriteLength[i] - game.assets.spriteSpacing[i] * 2;
				// Each loop pass places two slots, and x moves by half the spacing before the
				// second slot and again at the loop step, one full spacing per pair.
				for (int x = game.assets.spriteStart[i] + game.assets.spriteSpacing[i]; x < x2 ; x+= game.assets.spriteSpacing[i] >> 1)
				{
					if (si < slotCount - 1)
					{
						hw = game.assets.getSpriteWidth (x - 8);
						hi = game.assets.getSpriteWidth (x);
						int hj = game.assets.getSpriteWidth (x + 8);    
						
						slotState [si] = (byte) (randomBelow(maxFrames) << 1);							
						
						slots[0][si] = x-8;
						// y puts the slot cell on the ground top (128 - 8 × width) plus 4. It is 8
						// lower where the widths 8 to each side differ, and the second slot of a
						// pair is a further 4 to 7 lower.
						slots[1][si] = 128 - maxY - (hi << 3) + 4;
				
						if (hw != hj) slots[1][si] += 8;
						si++;
						
						x += game.assets.spriteSpacing[i] >> 1;
						
						hw = game.assets.getSpriteWidth(x - 8);
						hi = game.assets.getSpriteWidth(x);
						hj = game.assets.getSpriteWidth(x + 8);    
						
						slotState [si] = (byte) (randomBelow(maxFrames) << 1);							
						
						slots[0][si] = x + random.nextInt() % 8;
						slots[1][si] = 128 - maxY - (hi << 3) + 4 + 4 + randomBelow(4);
				
						if (hw != hj) slots[1][si] += 8;
						si++;
					}
				}
			} 
						
			int lastValidIndex = si - 1;
			
			while (si < slotCount)
			{
				slotState[si] = slotState [lastValidIndex];
				slots[0][si] = slots[0][lastValidIndex];
				slots[1][si] = slots[1][lastValidIndex];
				si++;
			}
				
			si = 0;
						
			// firstSlot starts one before the first slot lying at or beyond segment 0's start.
			while (si < slotCount && slots [0][si] < game.assets.segmentStart [0]) 
				si++;
			
			firstSlot  = (short)(si > 0 ? si - 1 : si); 
		}
	}
	
	private void damageHero (byte bulletType)
	{
		// Dying and dead heroes and cheatUnlocked take no damage.
		if (hero.state != 12 && hero.state != 4 && !game.cheatUnlocked)
		{
			// Type 6 costs 5 hull, 7 costs 10 and 8 costs 4, and at 0 or below the hero is
			// destroyed. Example: a full hull of 100 survives 19 type-6 hits and falls on the
			// 20th.
			switch (bulletType)
			{
				case 6:
					hullPoints -= 5;
					break;
				case 7:
					hullPoints -= 10;
					break;
				case 8:
					hullPoints -= 4;
					break;
				default:
					break;
			}	
			
			if (hullPoints <= 0)
			{
				destroy (0);			
			}
		}	
	}
		
	/**
	 * Drops the random source, sheets, actor pool and slots. actors is static, so it is cleared
	 * for every instance.
	 */
	public void release()
	{
		random = null;
		sprites = null;
		actors = null;
		slots = null;		
		System.gc();
	}
		
}
