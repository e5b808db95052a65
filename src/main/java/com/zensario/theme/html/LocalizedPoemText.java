/*
 * Supplies fixed sample texts for tests, picked by locale: poem passages, keyword lists, author
 * bios, quotes, credits, short HTML-marked snippets, a Java source and a shell command. Each
 * passage is built once in a static initializer from appended fragments and stored in a private
 * static final String, so every getter returns the same shared instance. Each locale-aware getter
 * asks isKorean first, then isJapanese, and falls back to English for a null locale or any other
 * language. Several passages come in variants that differ mainly in formatting: running prose,
 * prose with `<cite><span>footnote</span></cite>` markers, and newline-separated lines.
 */
package com.zensario.theme.html;

import com.zensario.theme.StyleType;

import java.util.Locale;

/**
 * Delivers localized poem texts and other sample strings for tests
 * (Korean, Japanese, otherwise English).
 */
public final class LocalizedPoemText
{
	/**
	 * Korean is tested before Japanese, but a locale has one language code, so at most one branch
	 * can match. A null locale fails both checks and gets the English title.
	 */
	public static String getTitle( Locale locale )
	{
		if( isKorean(locale)){
			return "별 헤는 밤"; // Counting The Stars At Night 
		}else if( isJapanese(locale) ){
			return "雨ニモマケズ";
		}
		return "Counting The Stars At Night";
	}

    /**
     * Each fragment but the last ends with a space, so the joined text reads as one line of
     * running prose with no separator to add.
     */
    private final static String koVerseStars;
    static {
        StringBuilder verse = new StringBuilder();

        verse.append("계절이 지나가는 하늘에는 ");
        verse.append("가을로 가득 차있읍니다. ");
        verse.append("나는 아무 걱정도 없이 ");
        verse.append("가을 속의 별들을 다 헤일듯합니다. ");
        verse.append("가슴속에 하나 둘 새겨지는 별을 ");
        verse.append("이제 다 못헤는 것은 ");
        verse.append("쉬이 아침이 오는 까닭이오, ");
        verse.append("내일 밤이 남은 까닭이오, ");
        verse.append("아직 나의 청춘이 다하지 않은 까닭입니다. ");
        verse.append("별 하나에 추억과 ");
        verse.append("별 하나에 사랑과 ");
        verse.append("별 하나에 쓸쓸함과 ");
        verse.append("별 하나에 동경과 ");
        verse.append("별 하나에 시와 ");
        verse.append("별 하나에 어머니, 어머니,");
        koVerseStars = verse.toString();
    }
    
	/**
	 * The same passage as koVerseLines, kept as one line of space-separated fragments instead of
	 * newline-separated lines.
	 */
	private final static String koVerseMother;
	static 
	{
	    StringBuilder verse = new StringBuilder();
	    verse.append("어머님, ");
	    verse.append("나는 별 하나에 아름다운 말 한 마디씩 불러 봅니다. "); 
	    verse.append("소학교 때 책상을 같이했던 아이들의 이름과 패,경,옥, ");
	    verse.append("이런 이국 소녀들의 이름과, 벌써 아기 어머니 된 계집애들의 이름과, ");
	    verse.append("가난한 이웃 사람들의 이름과, ");
	    verse.append("비둘기, 강아지, 토끼, 노새, 노루, -프랑시스 잠-, -라이너 마리아 릴케- ");
	    verse.append("이런 시인의 이름을 불러 봅니다. ");
	    verse.append("이네들은 너무나 멀리 있습니다. ");
	    verse.append("별이 아슬히 멀듯이 ");
	    verse.append("어머님, ");
	    verse.append("그리고 당신은 멀리 북간도에 계십니다.");
	    koVerseMother = verse.toString();
	}
	
	/**
	 * Same text as koVerseMother with three footnote markers inserted. The fragment before each
	 * marker drops its trailing space so the marker touches the sentence, and the marker carries
	 * the space instead, e.g. "...불러 봅니다." + "<cite><span>footnote</span></cite> ".
	 */
	private final static String koVerseFootnotes;
	static
	{
	    StringBuilder verse = new StringBuilder();
	    verse.append("어머님, ");
	    verse.append("나는 별 하나에 아름다운 말 한 마디씩 불러 봅니다.");
	    verse.append("<cite><span>footnote</span></cite> " );

	    verse.append("소학교 때 책상을 같이했던 아이들의 이름과 패,경,옥, ");
	    verse.append("이런 이국 소녀들의 이름과, 벌써 아기 어머니 된 계집애들의 이름과, "); 
	    verse.append("가난한 이웃 사람들의 이름과, ");
	    verse.append("비둘기, 강아지, 토끼, 노새, 노루, -프랑시스 잠-, -라이너 마리아 릴케- ");
	    verse.append("이런 시인의 이름을 불러 봅니다.");
	    verse.append("<cite><span>footnote</span></cite> ");

	    verse.append("이네들은 너무나 멀리 있습니다. ");
	    verse.append("별이 아슬히 멀듯이 ");
	    verse.append("어머님, ");
	    verse.append("그리고 당신은 멀리 북간도에 계십니다.");
	    verse.append("<cite><span>footnote</span></cite> ");
	    koVerseFootnotes = verse.toString();

	}
	
	/**
	 * Returned by getYearningVerse for Korean locales.
	 */
	private final static String koVerseYearning;
	static
	{
	    StringBuilder verse = new StringBuilder();
	    verse.append("나는 무엇인지 그리워 ");
	    verse.append("이 많은 별빛이 내린 언덕위에 ");
	    verse.append("내 이름자를 써 보고, ");
	    verse.append("흙으로 덮어 버리었습니다. ");
	    verse.append("딴은, 밤을 새워 우는 벌레는 ");
	    verse.append("부끄러운 이름을 슬퍼하는 까닭입니다. ");
	    verse.append("그러나 겨울이 지나고 나의 별에도 봄이 오면 ");
	    verse.append("무덤 우에 파란 잔디가 피어나듯이 "); 
	    verse.append("내 이름자 묻힌 언덕 우에도 ");
	    verse.append("자랑처럼 풀이 무성할 게외다.");
	    koVerseYearning = verse.toString();
	}
	
	/**
	 * Fragments end in "\n" except the last, so there is no trailing newline and splitting on "\n"
	 * gives exactly 11 lines from the 11 appends.
	 */
	private final static String koVerseLines;
	static
	{
	    StringBuilder verse = new StringBuilder();
	    verse.append(    "어머님,\n"        );
	    verse.append( "나는 별 하나에 아름다운 말 한 마디씩 불러 봅니다.\n" ); 
	    verse.append(    "소학교 때 책상을 같이했던 아이들의 이름과 패,경,옥,\n" );
	    verse.append( "이런 이국 소녀들의 이름과, 벌써 아기 어머니 된 계집애들의 이름과,\n" );
	    verse.append( "가난한 이웃 사람들의 이름과,\n" );
	    verse.append( "비둘기, 강아지, 토끼, 노새, 노루, -프랑시스 잠-, -라이너 마리아 릴케-\n" );
	    verse.append( "이런 시인의 이름을 불러 봅니다.\n" );
	    verse.append( "이네들은 너무나 멀리 있습니다.\n" );
	    verse.append( "별이 아슬히 멀듯이\n" );
	    verse.append( "어머님,\n" );
	    verse.append( "그리고 당신은 멀리 북간도에 계십니다." );
	
	    koVerseLines = verse.toString();
	}
	
	/**
	 * English counterpart of koVerseStars, returned by getVerseOne for every locale that is
	 * neither Korean nor Japanese.
	 */
	private final static String enVerseStars;
	static {
	    StringBuilder verse = new StringBuilder();

	    verse.append( "Up where the seasons pass, " );
	    verse.append( "the sky is filled with autumn. " );
	    verse.append( "In this untroubled quietude " );
	    verse.append( "I could almost count these autumn-couched stars. " );
	    verse.append( "But why I cannot now enumerate " );
	    verse.append( "those one or two stars in my breast " );
	    verse.append( "is because the dawn is breaking soon, " );
	    verse.append( "and I have tomorrow night in store, " );
	    verse.append( "and because my youth is not yet done. " );
	    verse.append( "Memory for one star, " );
	    verse.append( "love for another star, " );
	    verse.append( "sorrow for another star, ");
	    verse.append( "longing for another star, " );
	    verse.append( "poetry for another star, " );
	    verse.append( "and oh! mother for another star." );
	    
	    enVerseStars = verse.toString();
	}
	
	/**
	 * Used by getVerseTwo as the fallback. The text matches enVerseFootnotes and enVerseLines
	 * apart from markers and line breaks.
	 */
	private final static String enVerseMother;
	static 
	{
	    StringBuilder verse = new StringBuilder();
	    verse.append( "Mother! " );
	    verse.append( "I try to call each star by some such evocative word, " );
	    verse.append( "names of school children with whom I shared desks, "); 
	    verse.append( "names of alien girls like Pai, Kyunh, Ok, " );
	    verse.append( "names of maidens who have already become mothers, ");
	    verse.append( "names of neighbors who lived in poverty, " );
	    verse.append( "names of birds and beasts like pigeon, puppy, rabbit, donkey, deer, " );
	    verse.append( "and names of poets like Francis, Jammes and Reiner Maria Rilke. " );
	    verse.append( "They are as far away " );
	    verse.append( "and intangible as the stars. " );
	    verse.append( "Mother! " );
	    verse.append( "You too are in the distant land of the Manchus." );
	    enVerseMother = verse.toString();
	}

	/**
	 * Holds three markers like the Korean variant, but they sit elsewhere. The first comes right
	 * after "Mother!", and the others after the sentences ending "Rilke." and "stars.".
	 */
	private final static String enVerseFootnotes;
	static {
	    StringBuilder verse = new StringBuilder();

	    verse.append( "Mother!" );
	    verse.append( "<cite><span>footnote</span></cite> " );

	    verse.append( "I try to call each star by some such evocative word, " );
	    verse.append( "names of school children with whom I shared desks, "); 
	    verse.append( "names of alien girls like Pai, Kyunh, Ok, " );
	    verse.append( "names of maidens who have already become mothers, ");
	    verse.append( "names of neighbors who lived in poverty, " );
	    verse.append( "names of birds and beasts like pigeon, puppy, rabbit, donkey, deer, " );
	    verse.append( "and names of poets like Francis, Jammes and Reiner Maria Rilke." );
	    verse.append( "<cite><span>footnote</span></cite> " );
	    
	    verse.append( "They are as far away " );
	    verse.append( "and intangible as the stars." );
	    verse.append( "<cite><span>footnote</span></cite> " );
	    
	    verse.append( "Mother! " );
	    verse.append( "You too are in the distant land of the Manchus." );
	
	    enVerseFootnotes = verse.toString();
	}

	private final static String enVerseYearning;
	static {
	    StringBuilder verse = new StringBuilder();

	    verse.append( "Because I have a secret yearning, "   );
	    verse.append( "seated on this star-showered bank, " );
	    verse.append( "I have written my name thereon "     );
	    verse.append( "and covered it with earth. "      );
	    verse.append( "In truth, it is because the insects chirp "    );
	    verse.append( "all night to grieve over my bashful name. "  );
	    verse.append( "But spring shall come to my stars after winter's delay, " );
	    verse.append( "greening the turf over the graves, "       );
	    verse.append( "so this bank that buries my name "       );
	    verse.append( "shall proudly wear the grass again."   );

	    enVerseYearning = verse.toString();
	}

	/**
	 * "Mother! " has no newline, so it joins the next clause on the first line. The 12 fragments
	 * therefore give 11 lines, with no trailing newline.
	 */
	private final static String enVerseLines;
	static {
	    StringBuilder verse = new StringBuilder();

	    verse.append( "Mother! "   );
	    verse.append( "I try to call each star by some such evocative word,\n"     ); 
	    verse.append( "names of school children with whom I shared desks,\n"       );
	    verse.append( "names of alien girls like Pai, Kyunh, Ok,\n"                );
	    verse.append( "names of maidens who have already become mothers,\n"        );
	    verse.append( "names of neighbors who lived in poverty,\n"                 );
	    verse.append( "names of birds and beasts like pigeon, puppy, rabbit, donkey, deer,\n" );
	    verse.append( "and names of poets like Francis, Jammes and Reiner Maria Rilke.\n");
	    verse.append( "They are as far away\n"                    );
	    verse.append( "and intangible as the stars.\n"             );
	    verse.append( "Mother!\n"                   );
	    verse.append( "You too are in the distant land of the Manchus." );

	    enVerseLines = verse.toString();
	}

	/**
	 * Fragments end with the ideographic comma or full stop and carry no spaces, so the joined
	 * string contains no whitespace at all.
	 */
	private final static String jaVerseOne;
	static
	{
		StringBuilder verse = new StringBuilder();
		
		verse.append( "雨ニモマケズ、" ) ;
		verse.append( "風ニモマケズ、" );
		verse.append( "雪ニモ夏ノ暑サニもマケヌ、" );
		verse.append( "丈夫ナカラダヲモチ、" );
		verse.append( "慾ハナク、" );
		verse.append( "決シテ瞋(いか)ラズ、" );
		verse.append( "イツモシヅカニワラツテヰル。" );
		
		jaVerseOne = verse.toString();
	}
	
	/**
	 * Plain running form of the passage that jaVerseFootnotes and jaVerseLines repeat with markers
	 * or line breaks.
	 */
	private final static String jaVerseTwo;
	static
	{
		StringBuilder verse = new StringBuilder();
		
		verse.append( "一日二玄米四合ト、" ); 
		verse.append( "味噌ト少シノ野菜ヲタベ、" ); 
		verse.append( "アラユルコトヲ、" ); 
		verse.append( "ジブンヲカンジヨウニ入レズニ、" );
		verse.append( "ヨクミキキシワカリ、" );
		verse.append( "ソシテワスレズ、" );
		verse.append( "野原ノ松ノ林ノ蔭ノ、" );
		verse.append( "小サナ萱ブキノ小屋二ヰテ、" );
		verse.append( "東二病氣ノコドモアレバ、" );
		verse.append( "行ツテ看病シテヤリ、" );
		verse.append( "西二ツカレタ母アレバ、" );
		verse.append( "行ツテソノ稲ノ束を負ヒ、" );
		verse.append( "南二死二サウナ人アレバ、" );
		verse.append( "行ツテコハガラナクテモイイトイヒ、" );
		verse.append( "北二ケンクワヤソシヨウガアレバ、" );
		verse.append( "ツマラナイカラヤメロイヒ。" );

		jaVerseTwo = verse.toString();
	}

	/**
	 * Three markers follow comma-ended fragments. The space after each marker is the only
	 * whitespace in the string.
	 */
	private final static String jaVerseFootnotes;
	static
	{
		StringBuilder verse = new StringBuilder();

		verse.append( "一日二玄米四合ト、" ); 
		verse.append( "味噌ト少シノ野菜ヲタベ、" ); 
		verse.append( "アラユルコトヲ、" ); 
		verse.append( "<cite><span>footnote</span></cite> " );
		
		verse.append( "ジブンヲカンジヨウニ入レズニ、" );
		verse.append( "<cite><span>footnote</span></cite> " );
		
		verse.append( "ヨクミキキシワカリ、" );
		verse.append( "ソシテワスレズ、" );
		verse.append( "野原ノ松ノ林ノ蔭ノ、" );
		verse.append( "小サナ萱ブキノ小屋二ヰテ、" );
		verse.append( "東二病氣ノコドモアレバ、" );
		verse.append( "行ツテ看病シテヤリ、" );
		verse.append( "<cite><span>footnote</span></cite> " );

		verse.append( "西二ツカレタ母アレバ、" );
		verse.append( "行ツテソノ稲ノ束を負ヒ、" );
		verse.append( "南二死二サウナ人アレバ、" );
		verse.append( "行ツテコハガラナクテモイイトイヒ、" );
		verse.append( "北二ケンクワヤソシヨウガアレバ、" );
		verse.append( "ツマラナイカラヤメロイヒ。" );

		jaVerseFootnotes = verse.toString();

	}

	/**
	 * Returned by getYearningVerse for Japanese locales.
	 */
	private final static String jaNames;
	static
	{
		StringBuilder verse = new StringBuilder();
		
		verse.append( "ヒデリノトキハナミダヲナガシ、" );
		verse.append( "サムサノナツハオロオロアルキ、" );
		verse.append( "ミンナニデクノボウトヨバレ、" );
		verse.append( "ホノラレモセズ、" );
		verse.append( "クニモサレズ、" );
		verse.append( "サウイフモノニ、" );
		verse.append( "ワタシハ、" );
		verse.append( "ナリタイ。" );
		
		jaNames = verse.toString();
		
	}
	
	/**
	 * 16 fragments, 15 of them ending in "\n", so splitting on "\n" gives 16 lines with no empty
	 * trailing entry.
	 */
	private final static String jaVerseLines;
	static
	{
		StringBuilder verse = new StringBuilder();

		verse.append( "一日二玄米四合ト、\n" ); 
		verse.append( "味噌ト少シノ野菜ヲタベ、\n" ); 
		verse.append( "アラユルコトヲ、\n" ); 
		verse.append( "ジブンヲカンジヨウニ入レズニ、\n" );
		verse.append( "ヨクミキキシワカリ、\n" );
		verse.append( "ソシテワスレズ、\n" );
		verse.append( "野原ノ松ノ林ノ蔭ノ、\n" );
		verse.append( "小サナ萱ブキノ小屋二ヰテ、\n" );
		verse.append( "東二病氣ノコドモアレバ、\n" );
		verse.append( "行ツテ看病シテヤリ、\n" );
		verse.append( "西二ツカレタ母アレバ、\n" );
		verse.append( "行ツテソノ稲ノ束を負ヒ、\n" );
		verse.append( "南二死二サウナ人アレバ、\n" );
		verse.append( "行ツテコハガラナクテモイイトイヒ、\n" );
		verse.append( "北二ケンクワヤソシヨウガアレバ、\n" );
		verse.append( "ツマラナイカラヤメロイヒ。" );

		jaVerseLines = verse.toString();
	}
	
	/**
	 * Picks koVerseStars, jaVerseOne or enVerseStars in that order of checks, with English for
	 * null or other languages.
	 */
	public static String getVerseOne( Locale locale )
	{
		if( isKorean(locale) ){
			return koVerseStars;
		}else if(isJapanese(locale)){
			return jaVerseOne;
		}
		return enVerseStars;
	}
	
	/**
	 * Korean gives koVerseMother, Japanese gives jaVerseTwo, anything else gives enVerseMother.
	 */
	public static String getVerseTwo(Locale locale)
	{
		if( isKorean(locale) ){
			return koVerseMother;
		}else if(isJapanese(locale)){
			return jaVerseTwo;
		}
		return enVerseMother;
	}
	
	/**
	 * Every result holds exactly three "<cite><span>footnote</span></cite>" markers, one count for
	 * all three locales.
	 */
	public static String getFootnoteVerse( Locale locale )
	{
		if(isKorean(locale) ){
			return koVerseFootnotes;
		}else if(isJapanese(locale) ){
			return jaVerseFootnotes;
		}
		return enVerseFootnotes;
	}

	/**
	 * The Japanese branch returns jaNames, the string built last among the Japanese passages.
	 */
	public static String getYearningVerse( Locale locale )
	{
		if( isKorean(locale) ){
			return koVerseYearning;
		}else if(isJapanese(locale)){
				return jaNames;
		}
		return enVerseYearning;
	}
	
	/**
	 * Results are split by "\n": 11 lines for Korean and English, 16 for Japanese. None ends in a
	 * newline.
	 */
	public static String getLinedVerse( Locale locale )
	{
		if( isKorean( locale) ) { 
			return koVerseLines;
		}else if(isJapanese(locale)){
			return jaVerseLines;
		}
		return enVerseLines;
	}
	
	/**
	 * A new array is created on each call, so callers may change it without affecting later
	 * results. Each language has eight entries in the same order, so index i names the same
	 * concept in every locale.
	 */
	public static String[] getKeywords(Locale locale)
	{
		if( isKorean(locale) ){
			return new String[]{"소프트웨어","하드웨어","사람","웹 브라우저","파이어폭스","크롬","사파리","워드 프로세서"} ;
		}
		else if( isJapanese(locale)){
			return new String[]{"ソフトウェア","ハードウェア","人","Webブラウザ","Firefoxの","クロム","サファリ","ワードプロセッサ"} ;
		}
		
		return new String[]{"Software","Hardware","People","Web Browser","Firefox","Chrome","Safari","Word Processor"} ;
	}
	
	/**
	 * A flat array of four strings alternating name and bio. Even indices are names and odd ones
	 * their bios, so callers read it in pairs (0,1) and (2,3). A new array is built per call.
	 */
	public static String[] getAuthorBios(Locale locale)
	{
		if( isKorean( locale ) ){
			return new String[]
			{
				"윤동주" 
				, "생활에서 우러나오는 내용을 서정적으로 표현하였다. 그의 작품은 인간과 우주에 대한 깊은 사색, 식민지 지식인의 고뇌와 진실한 자기성찰의 의식이 담겨 있다고 평가된다." 
				,"김수영" 
				, "한국의 대표적 참여 시인으로 평가받는 김수영은 초기에는 현대문명과 도시생활을 비판하는 시를 주로 쓰다가 4.19 혁명을 기점으로 정권의 탄압과 압제에 맞서 적극적으로 부정과 타협하지 않는 정신을 강조하는 시를 썼다."

			};
		}
		else if( isJapanese(locale) ){
			// The + joins string literals only, so each bio is one compile-time constant element
			// and does not add array entries.
			return new String[]
			{
				"宮沢賢治" , "日本の明治・大正時代の詩人、童話作家、農学者。生前発表された作品はごく僅かで、多量の未発表作品が死後刊行された。"
				+"そのなかには題がなくて、便宜的に題が附されたものが多いことに注意せられたい。" 
				, "島崎藤村"
				, "『文学界』に参加し、ロマン主義詩人として『若菜集』などを出版。さらに小説に転じ、『破戒』『春』などで代表的な自然主義作家となった。"
				+"作品は他に、日本自然主義文学の到達点とされる『家』、姪との近親姦を告白した『新生』、父をモデルとした歴史小説の"
				+"大作『夜明け前』などがある。" 
			};
		}
		
		return new String[]
		{
			"Yun Dong-ju","Yun Dong-ju (December 30, 1917 – February 16, 1945) was a Korean poet active during the period of Japanese rule. "
			+ "Known for his writing of lyric poetry as well as resistance poetry against Japanese."
			,"Kim Su-yeong","Kim Su-yeong (Seoul, 1921 - 1968) was a Korean poet and translator whose poetry explored love "
			+ "and freedom as poetic and political ideals."
		};
		
	}
	
	/**
	 * A fixed credit line in the chosen language, with the same order of elements in each.
	 */
	public static String getCredits( Locale locale )
	{
		if( isKorean(locale) ){
			return "에스프레소, 플리커 (C) Jane Doe";
		}else if( isJapanese(locale) ){ 
			return "エスプレッソ、Flickrの(C) Jane Doe";
		}
		return "Espresso, Flickr (C) Jane Doe";
	}
	
	/**
	 * Three quotes per locale in a freshly built array, so index-based tests see the same length
	 * everywhere.
	 */
	public static String[] getQuotes( Locale locale )
	{
		if( isKorean(locale) ){
			return new String[]
			{
				"죽는 날까지 하늘을 우러러 한점 부끄럼이 없기를 잎새에 이는 바람에도 나는 괴로와했다." 
				, "별을 노래하는 마음으로 모든 죽어가는 것들을 사랑해야지 그리고 나한테 주어진 길을 걸어가야겠다." 
				, "오늘밤에도 별이 바람에 스치운다."
			};
		}else if(isJapanese(locale)){
			return new String[]
			{
				"けふのうちに、とほくへいつてしまふわたくしのいもうとよ、みぞれがふっておもてはへんにあかるいのだ。"
				,"うすあかくいっそう陰惨な雲から、みぞれはびちよびちよふってくる。"
				," 青い蓴菜のもやうのついた、これらふたつのかけた陶椀に、おまへがたべるあめゆきをとらうとして、わたくしはまがったてっぱうだまのやうに、このくらいみぞれのなかに飛びだした。"
			};
		}
		
		return new String[] 
    			{
    			"Let me have no shame Under the heaven Till I die. Even winds among the foliage Pained my heart."
    			,"With a heart that sings of the stars, I'll love all dying things. And I must fare the path That's been allotted to me."
    			,"Tonight also the wirids sweep over the stars."
    			};
	}
	
	/**
	 * Enum constants are compared by identity. CALLOUT inserts a callout span and FOOTNOTE_NUM
	 * inserts a cite numbered 1. Any other value, null included, falls through to the variant that
	 * wraps a word in `<tag>`.
	 */
	public static String getStyledText( Locale locale, StyleType type )
	{
		if( type == StyleType.CALLOUT ) 
		{
			if(isKorean(locale)){
				return "계절이 지나가는 <span class=\"callout\">1</span>하늘에는 가을로 가득 차있읍니다.";
			}else if(isJapanese(locale)){
				// The Japanese snippets in all three styles end with a trailing space, which the
				// Korean and English ones lack.
				return "小サナ萱ブキノ<span class=\"callout\">1</span>小屋二ヰテ ";
			}
			
			return "Up where the seasons pass, <span class=\"callout\">1</span>the sky is filled with autumn.";
		}
		else if( type == StyleType.FOOTNOTE_NUM )
		{
			if(isKorean(locale)){
				return "계절이 지나가는 하늘<cite><span>1</span></cite>에는 가을로 가득 차있읍니다.";
			}else if(isJapanese(locale)){
				return "小サナ萱ブキノ小屋<cite><span>1</span></cite>二ヰテ ";
			}
			return "Up where the seasons pass, the sky<cite><span>1</span></cite> is filled with autumn.";
		}
		
		// Reached for every StyleType other than CALLOUT and FOOTNOTE_NUM, and for a null type.
		if(isKorean(locale)){
			return "계절이 지나가는 <tag>하늘에는</tag> 가을로 가득 차있읍니다.";
		}else if(isJapanese(locale)){
			return "小サナ萱ブキノ<tag>小屋</tag>二ヰテ ";
		}
		
		return "Up where the seasons pass, <tag>the sky</tag> is filled with autumn.";
	}

 
	/**
	 * Joins a small class with "\n", leaving a blank line after the package line, after the class
	 * header and after main. The closing brace has no trailing newline.
	 */
	public static String getSampleSource()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("package com.zensario;\n\n");
		builder.append("public class HelloWorld {\n\n");
		builder.append("    public static void main(String[] args) {\n");
		builder.append("        System.out.println(\"Hello, World!\");\n");
		builder.append("    }\n\n");
		builder.append("}" );
		return builder.toString();
	}

	/**
	 * Only returns the command text as a string; nothing in this class runs it.
	 */
	public static String getJavaProcessCommand()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("ps -ef | grep java");
		return builder.toString();
	}
	
	
	/**
	 * The null check comes first, so a null locale yields false instead of throwing. Locale keeps
	 * language codes in lowercase, so a locale created with "KO" still matches "ko".
	 */
	private static boolean isKorean(Locale locale)
	{
		if(locale != null && "ko".equals(locale.getLanguage())){
			return true;
		}
		return false;
	}
	
	/**
	 * Same pattern as isKorean for "ja". A null locale returns false, which sends the getters to
	 * their English fallback.
	 */
	private static boolean isJapanese(Locale locale){
		
		if(locale != null && "ja".equals(locale.getLanguage())){
			return true;
		}
		return false;
	}
}
