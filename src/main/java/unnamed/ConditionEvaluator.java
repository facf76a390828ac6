/*
 * Evaluates a condition string to true or false with an operator-precedence parser over two
 * stacks. Characters listed in OPERATORS are compared, through OPERATOR_PRIORITY, with the
 * operator on top of the stack and are then shifted, matched or reduced. Any other character
 * starts a token that readToken and resolveToken turn into an integer taken from game state,
 * DataCache or GameConfig. Comparisons and logic operators push 1 or 0, and the last operand left
 * counts as true when it is above zero.
 */
package unnamed;

public final class ConditionEvaluator
{

	public ConditionEvaluator(final GameCore game)
	{
		// Operators are kept as chars and operands as ints; evaluate clears both at the start of
		// every call, so one instance can be reused for many conditions.
		operators = new Stack(20);
		operands = new Stack(20);
		OPERATORS = "><=&|!()#";
		// Precedence table: '<' shift, '=' match brackets, '>' reduce, 'E' syntax error
		OPERATOR_PRIORITY = (new byte[][] {
				{
					62, 62, 62, 62, 62, 60, 60, 62, 62
				}, {
					62, 62, 62, 62, 62, 60, 60, 62, 62
				}, {
					60, 60, 62, 60, 60, 60, 60, 62, 62
				}, {
					60, 60, 62, 62, 62, 60, 60, 62, 62
				}, {
					60, 60, 62, 62, 62, 60, 60, 62, 62
				}, {
					62, 62, 62, 62, 62, 62, 60, 62, 62
				}, {
					60, 60, 60, 60, 60, 60, 60, 61, 69
				}, {
					62, 62, 62, 62, 62, 62, 69, 62, 62
				}, {
					60, 60, 60, 60, 60, 60, 60, 69, 61
				}
		});
		this.game = game;
	}

	public final boolean evaluate(final String expr)
	{
		expression = expr;
		position = 0;
		endIndex = expression.length() - 1;
		operands.clear();
		operators.clear();
		// '#' sits at the bottom of the stack as a sentinel, and the same character is fed as
		// input once the string is used up, which forces the remaining reductions.
		operators.push('#');
		do
		{
			// The loop stops only when the input is used up and every operator has been reduced
			// back down to the sentinel.
			if(position > endIndex && operators.peek() == '#')
				break;
			char op2 = '#';
			if(position <= endIndex)
				op2 = expression.charAt(position);
			final int op1idx = OPERATORS.indexOf(op2);
			if(op1idx >= 0)
			{
				// A shift consumes the character, a match pops the stacked operator and consumes
				// the character, and a reduction consumes nothing, so the same character is looked
				// at again against the new top of the stack.
				final int optype = OPERATOR_PRIORITY[OPERATORS.indexOf(operators.peek())][op1idx];
				switch(optype)
				{
				case 60: // '<'
					operators.push(op2);
					position++;
					break;

				case 61: // '='
					operators.pop();
					position++;
					break;

				case 62: // '>'
					final char oper = (char)operators.pop();
					int op2val = 0;
					// '!' is unary: only one operand is popped and op2val stays 0, so '!' turns
					// any value above zero into 0 and any other value into 1.
					if(oper != '!')
						op2val = operands.pop();
					final int op1val = operands.pop();
					int result = op1val;
					switch(oper)
					{
					case 62: // '>'
						result = op1val > op2val ? 1 : 0;
						break;

					case 60: // '<'
						result = op1val < op2val ? 1 : 0;
						break;

					case 61: // '='
						result = op1val == op2val ? 1 : 0;
						break;

					case 124: // '|'
						// Logic operators treat values above zero as true; for example, 3 | 0
						// gives 1 and 3 & 0 gives 0.
						result = op1val > 0 || op2val > 0 ? 1 : 0;
						break;

					case 38: // '&'
						result = op1val > 0 && op2val > 0 ? 1 : 0;
						break;

					case 33: // '!'
						result = op1val > 0 ? 0 : 1;
						break;
					}
					operands.push(result);
					break;

				case 69: // 'E'
					// A pair that the table marks as an error makes the whole condition false
					// instead of throwing.
					return false;
				}
			} else
			{
				operands.push(readToken());
			}
		} while(true);
		return operands.pop() > 0;
	}

	/**
	 * Advances position over letters, digits, brackets and commas, so "item[4,2]" is read as one
	 * token, and then resolves the scanned range. A character outside that set is not consumed, so
	 * for something like a space resolveToken throws.
	 */
	private int readToken()
	{
		final int startIdx = position;
		char next = expression.charAt(position);
		while(position <= endIndex && (next >= 'a' && next <= 'z' || next >= 'A' && next <= 'Z' || next >= '0' && next <= '9' || next == '[' || next == ']' || next == ',')) 
		{
			position++;
			if(position > endIndex)
				break;
			next = expression.charAt(position);
		}
		return resolveToken(expression, startIdx, position);
	}

	/**
	 * Matches the token by how it starts. A leading digit means a number parsed up to endIdx.
	 * Bracketed forms parse their ids up to the next ']' found in the string, and keywords are
	 * prefix checks, so any text after a keyword inside the token is ignored. Flags come back as 1
	 * or 0, and a token that matches nothing throws.
	 */
	private int resolveToken(final String token, int startIdx, final int endIdx)
	{
		if(token.charAt(startIdx) <= '9' && token.charAt(startIdx) >= '0')
			return Helpers.parseInt(token, startIdx, endIdx);
		if(token.indexOf("event[", startIdx) == startIdx)
		{
			startIdx += 6;
			final int eventid = Helpers.parseInt(token, startIdx, token.indexOf(']', startIdx));
			return !DataCache.isToggled(eventid) ? 0 : 1;
		}
		if(token.indexOf("item[", startIdx) == startIdx)
		{
			startIdx += 5;
			final int terminator = token.indexOf(']', startIdx);
			// For "item[12,3]", startIdx is moved past "item[", then the comma separates item id
			// 12 from mark index 3, which ends at the ']'.
			final int comma = token.indexOf(",", startIdx);
			final int checkItem = Helpers.parseInt(token, startIdx, comma);
			final int markIdx = Helpers.parseInt(token, comma + 1, terminator);
			return !DataCache.hasMark(checkItem, markIdx) ? 0 : 1;
		}
		if(token.indexOf("choice", startIdx) == startIdx)
			return game.choice;
		if(token.indexOf("result", startIdx) == startIdx)
			return game.result;
		if(token.indexOf("money", startIdx) == startIdx)
			return game.gold;
		if(token.indexOf("random", startIdx) == startIdx)
			return game.randomValue;
		if(token.indexOf("x[", startIdx) == startIdx)
		{
			startIdx += 2;
			final int id = Helpers.parseInt(token, startIdx, token.indexOf(']', startIdx));
			return game.sceneObjects.getObject(id).x;
		}
		if(token.indexOf("y[", startIdx) == startIdx)
		{
			startIdx += 2;
			final int id = Helpers.parseInt(token, startIdx, token.indexOf(']', startIdx));
			return game.sceneObjects.getObject(id).y;
		}
		if(token.indexOf("verify", startIdx) == startIdx)
			return game.verifyCode;
		if(token.indexOf("pay", startIdx) == startIdx)
			return !game.paid ? 0 : 1;
		if(token.indexOf("last", startIdx) == startIdx)
			return game.lastValue;
		// GameConfig.part is parsed on every use, so a value that is not numeric throws
		// NumberFormatException here.
		if(token.indexOf("part", startIdx) == startIdx)
			return Integer.parseInt(GameConfig.part);
		if(token.indexOf("trade", startIdx) == startIdx)
			return !GameConfig.tradeEnabled ? 0 : 1;
		// The sms keywords give 1 when the configured string is not empty.
		if(token.indexOf("sms1", startIdx) == startIdx)
			return !GameConfig.sms1.equals("") ? 1 : 0;
		if(token.indexOf("sms2", startIdx) == startIdx)
			return !GameConfig.sms2.equals("") ? 1 : 0;
		else
			throw new RuntimeException();
	}

	private Stack operators;
	private Stack operands;
	private final String OPERATORS;
	private final byte OPERATOR_PRIORITY[][];
	public GameCore game;
	private String expression;
	private int position;
	private int endIndex;
}
