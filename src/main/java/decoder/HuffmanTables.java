package decoder;

/**
 * The Huffman code tables of Layer III (ISO 11172-3, annex B): tables 1 to 31 for pairs of big
 * values and tables A and B for count1 quadruples, built into binary trees when the class loads.
 * Each code table is written as its entries in the order of their code words; an entry is a letter
 * for the code length ('a' = 1) and two hex digits for x and y (or the quadruple's four bits).
 * Since every table is a complete prefix code, the lengths in that order fix the code words.
 */
final class HuffmanTables {

	/**	linbits of tables 0 to 31 */
	static final int[] LINBITS = {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		1, 2, 3, 4, 6, 8, 10, 13, 4, 5, 6, 7, 8, 9, 11, 13
	};

	/**	trees of tables 0 to 31, then A (32) and B (33); null for tables 0, 4 and 14 */
	static final int[][] TREES = new int[34][];

	/**	the tables written below, in order */
	private static final int[] NUMBERS = {1, 2, 3, 5, 6, 7, 8, 9, 10, 11, 12, 13, 15, 16, 24, 32, 33};

	/**
	 * Entry t of CODES is table NUMBERS[t], so both arrays must keep the same length and order.
	 */
	private static final String[] CODES = {
		// table 1
		"c11c01b10a00",
		// table 2
		"f22f02e12e21e20c11c01c10a00",
		// table 3
		"f22f02e12e21e20c10b11b01b00",
		// table 5
		"h33h23g32f31g13g03g30g22f12f21f02f20c11c01c10a00",
		// table 6
		"g33g03f23f32f30e13e31e22e02d12d21d20c01b11c10c00",
		// table 7
		"j55j45j54j53i35i44i25i52h15h51i05i34h50i43i33h24h42g14g41g40h04h23h32h03g13g31g30g22f12e21f02f20"
			+ "d11c01c10a00",
		// table 8
		"k55k54j45i53j35j44i25i52i05h15h51i34i43i50i33h24h42h14g41h04h40h23h32h13h31h03h30f22f02f20d12d21"
			+ "b11c01c10b00",
		// table 9
		"i55i45h35h53i54i05h44h25h52h15g51g34g43h50h04g24g42g33g40f14f41f23f32e13e31f03f30e22e02d12d21d20"
			+ "c11c01c10c00",
		// table 10
		"k77k67k76k57k75k66j47j74j56j65j37j73j46k55k54j63i27i72j64j07i70i62j45j35i06j53j44h17h71i36i26j25"
			+ "j52i15i51j34j43h16h61h60i05i50i24i42i33i04h14h41h40h23h32h03g13g31g30g22f12f21f02f20d11c01c10a00",
		// table 11
		"j77j67j76j75j66j47j74k57k55j56j65i37i73i46j45j54j35j53h27h72i64i07g71h17h70h36h63h60i44i25i52i05"
			+ "h15g62h26h06g16g61h51h34h50i43i33h24h42h14h41h04h40g23g32f13f31g03g30f22e21d12e02e20c11c01c10b00",
		// table 12
		"j77j67i76i57i75i66i47i74i65h56h37i73i55h27h72h46h64h17h71i07i70h36h63h45h54h44i06i05g26g62g61h16"
			+ "h60h35h53h25h52g15g51g34g43h50h04g24g42g14f33f41f23f32g40g03f30e13e31e22d12d21e02e20d00c11c01c10",
		// table 13
		"sfesfcrfdqedpffpefpdfpeepcfpdepbfpfbpcepdcqafqe9oecoddpfapcdobeoebo9fof9oeaobdodbo8fof8occpaep9e"
			+ "o8ep7fp7enf7ndaoadobcocbof6n6fne8n5fn9dnd9nf5ne7nacnbbn4fnf4ocaoe6nf3m3fn8dnd8m2fmf2n6en9cm0fnc9"
			+ "n5emabn7dnd7m4enc8nd6m3emb9n9bnaal1flf1lf0mbame5me4m8cm6dme3le2m2em0el1ele1me0m5dmd5m7cmc7m4dm8b"
			+ "mb8md4m9ama9m6clc6l3dmd3m7bl2dld2l1dlb7m5cmc5m99m7alc3ma7m97l4bkd1l0dld0l8ala8l4clc4l6blb6k3ck2c"
			+ "kc2k5blb5l89k1ckc1l98l0ckc0lb4l6ala6l79k3bkb3l88l5ak2bla5l69ka4l78l87k94l77l76jb2j1bjb1k0bkb0k96"
			+ "k4ak3aka3k59k95j2aja2j1aja1k0ak68ja0k86k49j93k39k58k85k67j29j92k57k75j38j83k66k47k74k56k65k73i19"
			+ "i91j09j90j48j84j72k46k64i28i82i18j37j27i17i71j55j07j70j36j63j45j54j26j62j35h81i08i80i16i61i06i60"
			+ "j53j44i25i52i05h15h51i34i43i50i24i42i33h14g41h04h40h23h32g13g31g03g30g22f12f21f02f20d11d01c10a00",
		// table 15
		"mffmefmfemdfleemfdmcfmfcmdemedmbflfbmcemeclddlaflfalbeleblcdldcl9flf9lealbdldbl8flf8lccl9ele9l7f"
			+ "lf7ladldalbcl6fmaem0fkcbkf6l8ele8l5fl9dkf5k7eke7kackcakbbld9l8dk4fkf4k3fkf3kd8ke6k2fkf2l6elf0k1f"
			+ "kf1k9ckc9k5ekabkbake5k7dkd7k4eke4k8ckc8k3ek6dkd6ke3k9bkb9k2ekaake2k1eke1l0ele0k5dkd5k7ckc7k4dk8b"
			+ "jd4kb8k9aka9k6ckc6k3djd3jd2k2dk0dj1dj7bjb7jd1k5ckd0jc5j8aja8j4cjc4j6bjb6k99k0cj3cjc3j7aja7ja6kc0"
			+ "k0bic2j2cj5bjb5j1cj89j98jc1j4bjb4j6aj3bj79ib3j97j88j2bj5aib2ja5j1bib1jb0j69j96j4aja4j78j87j3aia3"
			+ "i59i95i2aia2i1aia1j0aja0i68i86i49i94i39i93j77j09i58i85i29i67i76i92h91i19i90i48i84i57i75i38i83i66"
			+ "i47h28h82h18h81i74i08i80i56i65i37i73i46h27h72h64h17h55h71i07i70h36h63h45h54h26h62h16i06i60h35g61"
			+ "h53h44g25g52g15g51h05h50g34g43g24g42g33f41g14g04f23f32g40g03f13f31f30e22e12e21e02e20c11d01d10c00",
		// table 16
		"kefkfekdfkfdkcfkfckbfkfbjafkfak9fkf9kf8j8fj7fjf7j6fjf6hffj5fjf5i4fif4if3if0j3fpceqecqddodeoe9pea"
			+ "pd9neeoedoebnbencdodcodbnaenccoadodao7eoacncaoc9o7dn5embdhf2i2fi0fh1fhf1m9enbcncbn8ene8n9dne7nbb"
			+ "n8dnd8n6eme6m9cnabnbane5nd7m4ene4n8cmc8m3em6dnd6n9bnb9naame1md4nb8na9m7bnb7nd0le3m0eme0m5dmd5m7c"
			+ "mc7m4dm8bm9am6cmc6m3dm5cmc5l0dm8ama8m99m4cmb6m7al3cm5bm89l1clc0m98m79ke2l2el1eld3l2dld2ld1l3bm97"
			+ "m88k1dlc4l6blc3la7k2clc2lb5lc1l0cl4blb4l6ala6kb3l5ala5k2bkb2k1bkb1l0blb0l69l96l4ala4l78l87ka3l3a"
			+ "l59k2al95l68ka1l86l77k94l49l57k67ja2j1ak0aka0k39k93k58k85j29j92k76k09j19j91k90k48k84k75k38k83k66"
			+ "k28j82k47k74j18j81j80k08k56j37j73k65k46j27j72k64k55j07i17i71j70j36j63j45j54j26i62i16i61j06j60i53"
			+ "j35j44i25i52h51i15i05i34i43i50i24i42i33h14h41i04i40h23h32g13g31h03h30g22f12f21f02f20d11d01c10a00",
		// table 24
		"hefhfehdfhfdhcfhfchbfhfbgfahafh9fgf9gf8h8fh7fgf7g6fgf6g5fgf5g4fgf4g3fgf3g2fgf2gf1h1fhf0i0fkeekde"
			+ "kedkcekeckddkbekebkcdkdckaekeakbdkdbkcck9eke9kadkdakbckcbk8eke8k9dkd9k7eke7kacdffkcakbbk8dkd8l0e"
			+ "le0k0dje6k6ek9cjc9j5ejbaje5kabk7djd7je4j8cjc8k4ek2ej3ej6djd6je3j9bjb9jaaje2j1eje1j5djd5j7cjc7j4d"
			+ "j8bjb8jd4j9aja9j6cjc6j3djd3j2djd2j1dj7bjb7jd1j5cjc5j8aja8j99j4cjc4j6bjb6kd0k0cj3cjc3j7aja7j2cjc2"
			+ "j5bjb5j1cj89j98jc1j4bkc0k0bj3bkb0k0aj1aib4j6aja6j79j97ka0k09j90ib3i88j2bj5aib2ja5j1bjb1j69i96ia4"
			+ "j4aj78i87i3aia3i59i95i2aia2ia1i68i86i77i49i94i39i93i58i85i29i67i76i92i19i91i48i84i57i75i38i83i66"
			+ "i28i82i18i47i74i81j08j80i56i65i17j07j70h73i37i27h72h46h64h55h71h36h63h45h54h26h62h16h61i06i60h35"
			+ "h53h44h25h52h15i05i50g51h34h43g24g42g33g14g41h04h40g23g32f13f31g03g30f22e12e21f02f20d11d01d10d00",
		// table A
		"f0bf0ff0df0ef07f05e09e06e03e0ae0cd02d01d04d08a00",
		// table B
		"d0fd0ed0dd0cd0bd0ad09d08d07d06d05d04d03d02d01d00",
	};

	static {
		for (int t = 0; t < NUMBERS.length; ++t) {
			TREES[NUMBERS[t]] = build (CODES[t]);
		}

		// Tables 17 to 23 share table 16's codes, tables 25 to 31 share table 24's.
		for (int t = 17; t < 32; ++t) {
			// Table 24 keeps its own tree. Shared tables hold the same array object and differ
			// only in LINBITS, so a built tree must not be changed.
			if (t != 24) {
				TREES[t] = TREES[t < 24 ? 16 : 24];
			}
		}
	}

	/**
	 * Builds a tree: node n has its children at 2n (bit 0) and 2n + 1 (bit 1); a child above 0 is
	 * a node, below 0 the leaf ~value.
	 */
	private static int[] build (String codes) {
		// Each entry takes three characters. A complete prefix code with count leaves has count -
		// 1 inner nodes of two slots each, so 2 * count slots always suffice. Table 1 has 4
		// entries and 3 nodes, and uses 6 of its 8 slots.
		int count = codes.length () / 3;
		int[] tree = new int[2 * count];
		// Node 0 is the root and is never a child, so a slot holding 0 means no child yet, and new
		// nodes are numbered from 1.
		int nodes = 1;
		// Starting at -1 with last at 0 makes the first code word all zeros of the first entry's
		// length.
		int code = -1;
		int last = 0;

		for (int e = 0; e < count; ++e) {
			// 'a' is length 1, so the 's' in table 13 is a 19 bit word.
			int length = codes.charAt (3 * e) - 'a' + 1;
			// For a pair the high digit is x and the low one y, which is the x << 4 | y that
			// decode returns.
			int value = Integer.parseInt (codes.substring (3 * e + 1, 3 * e + 3), 16);

			// The next code word in order: one more than the last, cut or filled to its length.
			code = (length >= last) ? (code + 1) << (length - last) : (code + 1) >> (last - length);
			last = length;

			int node = 0;
			// This walks every bit but the last, adding inner nodes where the path is new. A
			// length 1 word skips the loop and lands in the root's slot.
			for (int b = length - 1; b > 0; --b) {
				int slot = 2 * node + ((code >> b) & 1);
				if (tree[slot] == 0) {
					tree[slot] = nodes++;
				}
				node = tree[slot];
			}
			// ~value is -1 - value, which is below 0 even for value 0, so a leaf never clashes
			// with a node number or an empty 0.
			tree[2 * node + (code & 1)] = ~value;
		}

		return tree;
	}

	/**
	 * Reads one code word of the given table from the main data; table 0 (and the unused 4 and
	 * 14) reads nothing and gives 0.
	 *
	 * @return the value: x << 4 | y for a pair, the four bits v w x y for a quadruple
	 */
	static int decode (BitReader reader, int table) {
		int[] tree = TREES[table];
		int node = 0;

		if (tree == null) {
			return 0;
		}

		// Each bit picks a slot. A positive entry is the next node and a negative one is a leaf,
		// which ends the walk.
		do {
			node = tree[2 * node + (reader.readBit () != 0 ? 1 : 0)];
		} while (node > 0);

		return ~node;
	}
}
