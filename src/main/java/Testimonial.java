public class Testimonial {
	public static void main(String[] args){
		// ´May the work be with me´	
		System.out.println(valueOf(Integer.parseInt(args[0]),Integer.parseInt(args[1])));
	}


	/**

	The method valueOf:String takes two inputs int number and int width
	and returns an output String.
	The output contains the digits of number as chars. This string is at
	least one char long and accordingly filled with underscores. No
	comma, no leading zeroes.

	Example:
	valueOf(3,3)  returns "__3"

	If width is not enough to represent the given number (including the
	sign of negative numbers), the returned string is filled with a '#'
	for any of the possible digits.

	Example:
	valueOf(55,1) returns "#"
	valueOf(-55,2) returns "##"

	A number of 0 is not handled and yields an error text.**/
	
	static String valueOf(int number, int width){
		/* stringified arguments */
		String stringNumber = String.valueOf(number);

		StringBuffer sb = new StringBuffer();
		// 20 slots cover the 10 digits of any int.
		char[] digits = new char[20];
		int i = 0;
		/* width < 1 */
		if(width <= 0){
			sb.append("#");
			return sb.toString();
		}
		/* width is to small to hold the digits of the given number */
		if(stringNumber.length() > width){
			/* no extra string needed */
			for(int j=0; j < width; j++){
				sb.append("#"); 
			}
			return sb.toString();
		} 
		/* positive number */
		else if (number > 0){
			/* 87 -> digits = 7,8 */
			do{
				digits[i] = (char) (number % 10 + '0');
				number /= 10;
				i++;
			} while(number > 0);
			/* 87 width 4 -> __87 */
			if (i < width){
				int pad = i;
				do{
					sb.append('_');
				}while(++pad < width);
			}
			/* append in reversed order */
			do {
				i--;
				sb.append(digits[i]);
			} while(i > 0);
			return sb.toString();
		}
		/* negative number */
		else if(number < 0){
			long x = Math.abs((long) number);
			/* -87 -> digits = 7,8 */
			do{
				digits[i] = (char) (x % 10 + '0');
				x /= 10;
				i++;
			} while(x > 0);
			/* -87 width 4 -> _-87 */
			if(i < width){
				/* one position is reserved for the sign */
				int pad = i + 1;
				while(pad < width){
					sb.append('_');
					pad++;
				}
				// The sign goes after the padding, so -87 with width 4 gives "_-87"; when i equals
				// width this branch is skipped, but the length check above has already returned
				// for that case.
				sb.append('-');
			}
			/* append in reversed order */
			do {
				i--;
				sb.append(digits[i]);
			} while(i > 0);
			return sb.toString();
		}
		else{ return "irgend etwas ist falsch"; }	
	}
}
