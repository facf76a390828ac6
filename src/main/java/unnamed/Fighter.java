/*
 * Models one battle participant whose stats are loaded from DataCache unit data. Each of its 19
 * stat slots holds five fields, and its buffs, equipped items and skills are kept beside them.
 * Attacks, skills and items change current HP (slot 3, field 0) and current MP (slot 5, field 0),
 * which are limited by the effective values of slots 2 and 4. Each change is recorded in deltaHP
 * and deltaMP, and these drive the floating numbers. startAction begins an animation, stepAction
 * advances it by one frame and draw renders the sprite with the current offsets; save and load
 * write and read the stat, skill and item arrays in the same order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class Fighter
{

	private Fighter()
	{
		drawMode = 0;
		active = true;
		ready = true;
		combatBuffs = new int[19][3];
		combatStats = new int[19][];
		itemUsage = new short[5];
	}

	public Fighter(final int index, final boolean enemy)
	{
		drawMode = 0;
		active = true;
		ready = true;
		combatBuffs = new int[19][3];
		combatStats = new int[19][];
		itemUsage = new short[5];
		// values[0] is the sprite frame and values[1] the level, and each later entry becomes one
		// stat slot. A unit with fewer than 21 values leaves the higher slots null.
		final FighterData data = DataCache.getUnit(index);
		spriteFrame = data.values[0];
		spriteName = "fighter_" + spriteFrame;
		this.enemy = enemy;
		level = data.values[1];
		this.index = index;
		fighterId = index;
		name = data.name;
		// Each stat: base, bonus, percent, effective value, flag
		for(int i = 2; i < data.values.length; i++)
			combatStats[i - 2] = (new int[] {
				data.values[i], 0, 100, data.values[i], 0
			});

		if(!enemy)
		{
			// For players, slot 0's base value picks a column group in this unit's levelTable row:
			// with entry[0] = 1 and a base of 3 the new value is entry[17], and it is written to
			// slot 1's base.
			final int curhp = getStat(0, 0);
			final int mhpEntry[] = GameConfig.levelTable[this.index - 1];
			final int newmax = mhpEntry[1 + 8 * (curhp - mhpEntry[0])];
			setStat(1, 0, newmax, true);
		}
		if(data.skills != null)
		{
			// Players get 24 skill slots, with zeros after the learned skills, so their data must
			// not list more than 24 skills; enemies get exactly their own list.
			skillsArr = enemy ? new short[data.skills.length] : new short[24];
			for(int i = 0; i < data.skills.length; i++)
				skillsArr[i] = data.skills[i];

		} else
		{
			skillsArr = new short[24];
		}
		rewards = data.rewards;
	}

	/**
	 * A round boundary wipes every buff duration at once; otherwise each remaining duration drops
	 * by one and never goes below zero.
	 */
	public final void tickBuffs(final boolean isRound)
	{
		for(int i = 0; i < combatBuffs.length; i++)
			if(isRound)
				combatBuffs[i][2] = 0;
			else
			if(combatBuffs[i][2] > 0)
				combatBuffs[i][2]--;

	}

	public final int getStat(final int slot, final int field)
	{
		return combatStats[slot][field];
	}

	public final void setStat(final int slot, final int field, final int value, final boolean absolute)
	{
		if(absolute)
			combatStats[slot][field] = value;
		else
			combatStats[slot][field] += value;
	}

	public final void save(final DataOutputStream out)
	{
		try
		{
			for(int i = 0; i < combatStats.length; i++)
				Helpers.writeIntArray(out, combatStats[i]);

			Helpers.writeShortArray(out, skillsArr);
			Helpers.writeShortArray(out, itemUsage);
			out.writeBoolean(retreating);
		}
		catch(final Exception e)
		{
			throw new RuntimeException();
		}
	}

	public final void load(final DataInputStream in)
	{
		try
		{
			for(int i = 0; i < combatStats.length; i++)
				combatStats[i] = Helpers.readIntArray(in);

			skillsArr = Helpers.readShortArray(in);
			itemUsage = Helpers.readShortArray(in);
			retreating = in.readBoolean();
		}
		catch(final Exception e)
		{
			throw new RuntimeException();
		}
	}

	public final void setPosition(final int px, final int py)
	{
		posX = px;
		posY = py;
		offsetX = 0;
		offsetY = 0;
		deltaY = 0;
	}

	/**
	 * Starts from the effective field. With an effective value of 50 and 20 as the amount, a flat
	 * buff gives 70 and a percent buff gives 50 * 120 / 100 = 60; an expired buff changes nothing.
	 */
	public final int getBuffedStat(final int byIndex)
	{
		int actualStat = combatStats[byIndex][3];
		// Buff: type (1 = flat, else percent), amount, remaining turns
		if(combatBuffs[byIndex][2] > 0)
			if(combatBuffs[byIndex][0] == 1)
				actualStat += combatBuffs[byIndex][1];
			else
				actualStat = actualStat * (100 + combatBuffs[byIndex][1]) / 100;
		return actualStat;
	}

	public final void startAction(final int type)
	{
		actionType = type;
		actionFrame = 0;
		offsetX = 0;
		offsetY = 0;
		actionComplete = false;
	}

	/**
	 * Damages this fighter, with other as the attacker. With scaling 1, an attacker stat 6 of 30
	 * and this fighter's stat 8 at 20, val is -(12 * 10 / 10) = -12. Any result of -1 or more is
	 * replaced by a small random hit. For each of slots 14 to 17 flagged on the attacker, this
	 * fighter's effective value adds that percentage: 50 turns -12 into -18.
	 */
	public final void attackFighter(final Fighter other, final int scaling)
	{
		int val = -(scaling * 12 * (other.getBuffedStat(6) - getBuffedStat(8)) / 10);
		if(val >= -1)
			val = -(1 + Helpers.random(3));
		final int bVal = val;
		for(int i = 14; i <= 17; i++)
			if(other.getStat(i, 4) != 0)
				val += bVal * getStat(i, 3) / 100;

		final int newHP = Helpers.clamp(val + getStat(3, 0), getStat(2, 3));
		deltaHP = newHP - getStat(3, 0);
		setStat(3, 0, newHP, true);
		deltaMP = 0;
	}

	/**
	 * Applies a skill cast by other to this fighter. A caster on the same side heals, either by a
	 * flat amount or by a percent of this fighter's max HP. A caster on the other side hurts: with
	 * rate 100, caster stat 7 at 50 and this stat 9 at 10, the result is -((6000 - 1440) / 100) =
	 * -45, and the hit is always at least 1. Against an opponent the MP amount is negated.
	 */
	public final void applySkill(final Fighter other, final Item skill)
	{
		int valueHP = 0;
		int valueMP = 0;
		short rateHP;
		if((rateHP = skill.effects[5]) != 0)
		{
			if(other.enemy == enemy)
			{
				if(skill.effects[4] == 1)
					valueHP = rateHP;
				else
					valueHP = getStat(2, 3) * rateHP / 100;
				// Skill kinds start at 20, and the same kind % 4 rule that items use clears
				// retreating.
				if((skill.kind - 20) % 4 > 1)
					retreating = false;
			} else
			if(skill.effects[4] == 1)
			{
				valueHP = -rateHP;
			} else
			{
				valueHP = -(120 * rateHP * other.getBuffedStat(7) / 100 - 144 * getBuffedStat(9)) / 100;
				if(valueHP > -1)
					valueHP = -1;
				short fs;
				if((fs = skill.effects[3]) != 0)
					valueHP += valueHP * getStat(fs, 3) / 100;
			}
			final int newHP = Helpers.clamp(valueHP + getStat(3, 0), getStat(2, 3));
			deltaHP = newHP - getStat(3, 0);
			setStat(3, 0, newHP, true);
		} else
		{
			deltaHP = 0;
		}
		if((valueMP = skill.effects[7]) != 0)
		{
			if(other.enemy != enemy)
				valueMP = -valueMP;
			int newMP;
			if(skill.effects[6] == 1)
			{
				newMP = Helpers.clamp(getStat(5, 0) + valueMP, getStat(4, 3));
			} else
			{
				final int maxMP = getStat(4, 3);
				newMP = Helpers.clamp(getStat(5, 0) + maxMP * valueMP / 100, maxMP);
			}
			deltaMP = newMP - getStat(5, 0);
			setStat(5, 0, newMP, true);
		} else
		{
			deltaMP = 0;
		}
		// Buff data comes in groups of four: the stat slot, then type, amount and duration copied
		// into combatBuffs for that slot, replacing any buff already there.
		for(int i = 0; skill.buffs != null && i < skill.buffs.length; i += 4)
		{
			for(int k = 0; k < 3; k++)
				combatBuffs[skill.buffs[i]][k] = skill.buffs[i + k + 1];

		}

		// When slot 10's flag field is set, it is refreshed with the buffed value of that slot.
		if(getStat(10, 4) != 0)
			setStat(10, 4, getBuffedStat(10), true);
	}

	/**
	 * effects[2]/[3] and [4]/[5] are the flat-or-percent switch and the amount for HP and for MP.
	 * From index 6, pairs of slot and delta change the base value permanently, and the effective
	 * value is recomputed as (base + bonus) * percent / 100, so a base of 40 with a bonus of 10 at
	 * 100 percent gives 50.
	 */
	public final void applyEffect(final Item item)
	{
		if(item.kind % 4 > 1)
			retreating = false;
		short amount;
		if((amount = item.effects[3]) != 0)
		{
			int newHP;
			if(item.effects[2] == 1)
			{
				newHP = Helpers.clamp(getStat(3, 0) + amount, getStat(2, 3));
			} else
			{
				final int maxHP = getStat(2, 3);
				newHP = Helpers.clamp(getStat(3, 0) + maxHP * amount / 100, maxHP);
			}
			deltaHP = newHP - getStat(3, 0);
			setStat(3, 0, newHP, true);
		} else
		{
			deltaHP = 0;
		}
		if((amount = item.effects[5]) != 0)
		{
			int newMP;
			if(item.effects[4] == 1)
			{
				newMP = Helpers.clamp(getStat(5, 0) + amount, getStat(4, 3));
			} else
			{
				final int maxMP = getStat(4, 3);
				newMP = Helpers.clamp(getStat(5, 0) + maxMP * amount / 100, maxMP);
			}
			deltaMP = newMP - getStat(5, 0);
			setStat(5, 0, newMP, true);
		} else
		{
			deltaMP = 0;
		}
		for(int i = 6; i < item.effects.length; i += 2)
		{
			setStat(item.effects[i], 0, item.effects[i + 1], false);
			setStat(item.effects[i], 3, (getStat(item.effects[i], 0) + getStat(item.effects[i], 1)) * getStat(item.effects[i], 2) / 100, true);
		}

		for(int i = 0; item.buffs != null && i < item.buffs.length; i += 4)
		{
			for(int k = 0; k < 3; k++)
				combatBuffs[item.buffs[i]][k] = item.buffs[i + k + 1];

		}

		if(getStat(10, 4) != 0)
			setStat(10, 4, getBuffedStat(10), true);
	}

	/**
	 * Equips (add) or unequips one item in the slot itemUsage[kind - 10], so kinds must be 10 to
	 * 14. Equipping first unequips the current item through a recursive call, so bonuses never
	 * stack within a slot. The slot holds the equipped item id, added or subtracted, and bonus
	 * triplets (slot, field, amount) from index 3 are applied with the same sign.
	 */
	public final void useItem(final Item item, final boolean add)
	{
		int mod = -1;
		if(add)
		{
			// Take off whatever is already equipped in this slot
			if(itemUsage[item.kind - 10] > 0)
				useItem(DataCache.getItem(itemUsage[item.kind - 10]), false);
			mod = 1;
		}
		short bonuses[] = item.effects;
		item.state += mod;
		itemUsage[item.kind - 10] += mod * item.id;
		for(int i = 3; bonuses != null && i < bonuses.length; i += 3)
		{
			setStat(bonuses[i], bonuses[i + 1], bonuses[i + 2] * mod, false);
			setStat(bonuses[i], 3, (getStat(bonuses[i], 0) + getStat(bonuses[i], 1)) * getStat(bonuses[i], 2) / 100, true);
		}

		// Removing gear can lower max HP or MP, so current values are cut back to the new
		// maximums.
		if(getStat(3, 0) > getStat(2, 3))
			setStat(3, 0, getStat(2, 3), true);
		if(getStat(5, 0) > getStat(4, 3))
			setStat(5, 0, getStat(4, 3), true);
	}

	/**
	 * Advances the current animation by one frame and returns true once it has fallen back to
	 * action 0. Actions 1 and 2 play SHAKE_X and BOUNCE_X, action 3 holds a 20-pixel lunge for 10
	 * frames, and enemies mirror every x offset.
	 */
	public final boolean stepAction()
	{
		boolean done = true;
		switch(actionType)
		{
		default:
			break;

		case 0:
			offsetX = 0;
			offsetY = 0;
			break;

		case 1:
			if(actionFrame < SHAKE_X.length)
			{
				offsetX = SHAKE_X[actionFrame];
				if(enemy)
					offsetX = -offsetX;
				offsetY = 0;
			} else
			{
				startAction(0);
			}
			break;

		case 2:
			if(actionFrame < BOUNCE_X.length)
			{
				offsetX = BOUNCE_X[actionFrame];
				if(enemy)
					offsetX = -offsetX;
				offsetY = 0;
			} else
			{
				startAction(0);
			}
			break;

		case 3:
			if(actionFrame < 10)
			{
				offsetX = 20;
				if(enemy)
					offsetX = -offsetX;
				offsetY = 0;
			} else
			{
				startAction(0);
			}
			break;

		case 4:
			if(actionFrame < FALL_Y.length)
			{
				// Action 4 floats a number along FALL_Y. With no HP change it marks the HP pass as
				// done at frame 0, and after an HP pass it replays once for a nonzero MP change
				// with actionComplete set, which makes draw show the MP number.
				if(deltaHP == 0 && actionFrame == 0)
					actionComplete = true;
				deltaY = FALL_Y[actionFrame];
			} else
			if(!actionComplete && deltaMP != 0)
			{
				actionComplete = true;
				actionFrame = 0;
			} else
			{
				startAction(0);
			}
			break;
		}
		actionFrame++;
		if(actionType != 0)
			done = false;
		return done;
	}

	public final void draw(final Graphics g)
	{
		// A defeated enemy blinks: every third tick is skipped, and from the ninth call on it is
		// no longer drawn.
		if(!active && enemy)
		{
			if(blinkTicks > 7)
				return;
			blinkTicks++;
			if(blinkTicks % 3 == 0)
				return;
		}
		final Sprite sprite = DataCache.getSprite(spriteName);
		final int sw = sprite.getWidth();
		final int sh = sprite.getHeight();
		if(drawMode != 0)
		{
			int frame = 0;
			if(drawMode == 1)
			{
				// In spin mode posX2 builds up the SPIN_X steps over successive draws. Ticks up to
				// 3 and after 7 use frame 1 and the others frame 2, with enemies one frame lower.
				final int modif = spinTicks < SPIN_X.length ? SPIN_X[spinTicks] : 0;
				if(spinTicks > 7 || spinTicks <= 3)
					frame = 1;
				else
					frame = 2;
				if(enemy)
				{
					frame--;
					posX2 += -modif;
				} else
				{
					posX2 += modif;
				}
				spinTicks++;
			} else
			{
				frame = enemy ? 0 : 3;
			}
			// Sprites are anchored at bottom centre, with x shifted by half the width and y raised
			// by the height, less 6.
			sprite.draw(g, frame, posX2 + offsetX - sw / 2, 6 + posY2 + offsetY - sh);
		} else
		{
			posX2 = 0;
			posY2 = 0;
			if(!enemy && retreating)
			{
				sprite.draw(g, 5, posX + offsetX - sw / 2, 6 + posY + offsetY - sh);
				return;
			}
			// knockback fades by 2 pixels per draw and pushes enemies right and players left.
			knockback -= 2;
			if(knockback < 0)
				knockback = 0;
			if(enemy)
				sprite.draw(g, 0, posX + offsetX - sw / 2 + knockback, 6 + posY + offsetY - sh);
			else
				sprite.draw(g, actionType == 1 || actionType == 2 ? 4 : 0, posX + offsetX - sw / 2 - knockback, 6 + posY + offsetY - sh);
		}
		// The clip is reset to the full 240 by 320 area before the number is drawn above the
		// fighter.
		g.setClip(0, 0, 240, 320);
		if(actionType == 4 && (deltaHP != 0 || deltaMP != 0))
			if(!actionComplete)
			{
				final String key = deltaHP > 0 ? "addhp" : "subhp";
				final Sprite hp = DataCache.getSprite(key);
				Helpers.drawNumber(deltaHP, 1, hp, g, posX, (posY + deltaY) - 7);
			} else
			{
				final String key = deltaMP > 0 ? "addmp" : "submp";
				final Sprite mp = DataCache.getSprite(key);
				Helpers.drawNumber(deltaMP, 1, mp, g, posX, (posY + deltaY) - 7);
			}
	}

	private static byte SHAKE_X[] = {
		3, -2, 2, -1, 1, 0, 0, 0, 0
	};
	private static byte BOUNCE_X[] = {
		1, -1, 1, -1, 1, -1, 0
	};
	private static byte FALL_Y[] = {
		0, -7, -12, -13, -10, 0, -3, -5, -3, 0, 
		0, 0, 0, 0
	};
	private static byte SPIN_X[] = {
		0, -4, -2, -1, 0, 0, 0, 0, 4, 2, 
		0, 0, 0, 0
	};
	private int actionType;
	private int actionFrame;
	public int level;
	public int index;
	/** The unit's data id; index is its place in a battle. */
	public int fighterId;
	public int slot;
	public int drawRow;
	public int actionIndex;
	public String name;
	public String spriteName;
	public boolean active;
	public boolean enemy;
	public byte mode;
	public int posX2;
	public int posY2;
	public int targetX;
	public int targetY;
	public boolean ready;
	public boolean hidden;
	public int drawMode;
	public int spriteFrame;
	public int blinkTicks;
	public int knockback;
	public int counter;
	public int status;
	public int combatBuffs[][];
	public int combatStats[][];
	/**
	 * Holds one equipped item id for each item kind from 10 to 14.
	 */
	public short itemUsage[];
	public short skillsArr[];
	public short rewards[];
	/**
	 * deltaHP and deltaMP record the last change, and the floating number shows it.
	 */
	public int deltaHP;
	public int deltaMP;
	public int deltaY;
	public int posX;
	public int posY;
	public int offsetX;
	public int offsetY;
	private boolean actionComplete;
	public int spinTicks;
	public boolean retreating;

}
