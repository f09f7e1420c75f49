package app.signal;

/**
 * Scalefactor band layout and inverse quantization of the spectral data.
 */
public class SpectrumDecoder {

  /**
   * Number of long window scalefactor bands, by sample rate index.
   */
  private static final int[] bandCountsLong = {
    40, 40, 45, 49, 49, 49, 46, 46, 42, 42, 42, 40
  };

  /**
   * Same as bandCountsLong, used when the frame length is 1024.
   */
  private static final int[] bandCountsLongAlt = {
    41, 41, 47, 49, 49, 51, 47, 47, 43, 43, 43, 40
  };

  /**
   * Number of short window scalefactor bands, by sample rate index.
   */
  private static final int[] bandCountsShort = {
    12, 12, 12, 14, 14, 14, 15, 15, 15, 15, 15, 15
  };

  /**
   * Long window band start offsets.
   */
  private static final int[] bandEdgesLong = {
    0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 44, 48, 52, 56, 64,
    72, 80, 88, 96, 108, 120, 132, 144, 156, 172, 188, 212, 240, 276, 320, 384,
    448, 512, 576, 640, 704, 768, 832, 896, 960, 1024
  };

  /**
   * Short window band start offsets.
   */
  private static final int[] bandEdgesShort = {
    0, 4, 8, 12, 16, 20, 24, 32, 40, 48, 64, 92, 128
  };

  /**
   * Long window band starts for sample rate index 2. Every edge table must hold at least as many
   * entries as the band count of each index mapped to it, and all edges are multiples of 4. Here
   * up to 47 entries are read (bandCountsLongAlt[2]).
   */
  private static final int[] bandEdgesLongWide = {
    0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 44, 48, 52, 56, 64,
    72, 80, 88, 100, 112, 124, 140, 156, 172, 192, 216, 240, 268, 304, 344, 384,
    424, 464, 504, 544, 584, 624, 664, 704, 744, 784, 824, 864, 904, 944, 984, 1024
  };

  /**
   * Short window band starts for sample rate index 2; same values as bandEdgesShort.
   */
  private static final int[] bandEdgesShortWide = {
    0, 4, 8, 12, 16, 20, 24, 32, 40, 48, 64, 92, 128
  };

  /**
   * Long window band starts for sample rate indices 3 and 4; 49 entries are read.
   */
  private static final int[] bandEdgesMid = {
    0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 48,
    56, 64, 72, 80, 88, 96, 108, 120, 132, 144,
    160, 176, 196, 216, 240, 264, 292, 320, 352,
    384, 416, 448, 480, 512, 544, 576, 608, 640,
    672, 704, 736, 768, 800, 832, 864, 896, 928, 1024
  };

  /**
   * Short window band starts for sample rate indices 3, 4 and 5; 14 entries are read.
   */
  private static final int[] bandEdgesShortNarrow = {
    0, 4, 8, 12, 16, 20, 28, 36, 44, 56, 68, 80, 96, 112, 128
  };

  /**
   * Long window band starts for sample rate index 5; up to 51 entries are read.
   */
  private static final int[] bandEdgesMidB = {
    0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 48,
    56, 64, 72, 80, 88, 96, 108, 120, 132, 144,
    160, 176, 196, 216, 240, 264, 292, 320, 352,
    384, 416, 448, 480, 512, 544, 576, 608, 640,
    672, 704, 736, 768, 800, 832, 864, 896, 928, 960, 992, 1024
  };

  /**
   * Long window band starts for sample rate indices 6 and 7.
   */
  private static final int[] bandEdgesLarge = {
    0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 44, 52, 60, 68, 76, 84, 92, 100, 108, 116,
    124, 136, 148, 160, 172, 188, 204, 220, 240, 260, 284, 308, 336, 364, 396, 432, 468,
    508, 552, 600, 652, 704, 768, 832, 896, 960, 1024
  };

  /**
   * Short window band starts for sample rate indices 6 and 7.
   */
  private static final int[] bandEdgesShortC = {
    0, 4, 8, 12, 16, 20, 24, 28, 36, 44, 52, 64, 76, 92, 108, 128
  };

  /**
   * Long window band starts for sample rate indices 8, 9 and 10.
   */
  private static final int[] bandEdgesXL = {
    0, 8, 16, 24, 32, 40, 48, 56, 64, 72, 80, 88, 100, 112,
    124, 136, 148, 160, 172, 184,
    196, 212, 228, 244, 260, 280,
    300, 320, 344, 368, 396, 424,
    456, 492, 532, 572, 616, 664,
    716, 772, 832, 896, 960, 1024
  };

  /**
   * Short window band starts for sample rate indices 8, 9 and 10.
   */
  private static final int[] bandEdgesShortD = {
    0, 4, 8, 12, 16, 20, 24, 28, 32, 40, 48, 60, 72, 88, 108, 128
  };

  /**
   * Long window band starts for sample rate index 11; 40 entries are read.
   */
  private static final int[] bandEdgesXXL = {
    0, 12, 24, 36, 48, 60, 72, 84, 96,
    108, 120, 132, 144, 156,
    172, 188, 204, 220,
    236, 252, 268, 288,
    308, 328, 348,
    372, 396, 420,
    448, 476,
    508, 544, 580, 620, 664, 712, 764, 820, 880, 944, 1024
  };

  /**
   * Short window band starts for sample rate index 11.
   */
  private static final int[] bandEdgesShortE = {
    0, 4, 8, 12, 16, 20, 24, 28, 36, 44, 52, 60, 72, 88, 108, 128
  };

  // Long window edge tables indexed by sample rate index (0-11)
  private static final int[][] longBandTables = {
    bandEdgesLong,
    bandEdgesLong,
    bandEdgesLongWide,
    bandEdgesMid,
    bandEdgesMid,
    bandEdgesMidB,
    bandEdgesLarge,
    bandEdgesLarge,
    bandEdgesXL,
    bandEdgesXL,
    bandEdgesXL,
    bandEdgesXXL
  };

  // Short window edge tables indexed by sample rate index (0-11)
  private static final int[][] shortBandTables = {
    bandEdgesShort,
    bandEdgesShort,
    bandEdgesShortWide,
    bandEdgesShortNarrow,
    bandEdgesShortNarrow,
    bandEdgesShortNarrow,
    bandEdgesShortC,
    bandEdgesShortC,
    bandEdgesShortD,
    bandEdgesShortD,
    bandEdgesShortD,
    bandEdgesShortE
  };


  /**
   * Power table: entry i holds i^(4/3) scaled by 2048, for i in [0, 1025].
   */
  private static final int[] powerTable = {
    0, 2048, 5161, 8861, 13004, 17510, 22329, 27424, 32768, 38340, 44123, 50102, 56265,
    62602, 69104, 75762, 82570, 89522, 96611, 103833, 111183, 118656, 126249, 133958, 141779, 149710, 157747,
    165888, 174130, 182471, 190908, 199440, 208064, 216778, 225581, 234470, 243444, 252502, 261642, 270863,
    280162, 289540, 298994, 308523, 318127, 327803, 337552, 347371, 357260, 367219, 377245, 387338, 397498,
    407722, 418012, 428365, 438781, 449259, 459798, 470399, 481059, 491779, 502557, 513394, 524288, 535239,
    546246, 557309, 568428, 579600, 590827, 602108, 613442, 624828, 636266, 647756, 659297, 670889, 682532,
    694224, 705965, 717756, 729595, 741482, 753417, 765400, 777430, 789506, 801629, 813798, 826013, 838272,
    850577, 862927, 875320, 887758, 900240, 912765, 925333, 937944, 950597, 963293, 976031, 988810, 1001631,
    1014493, 1027396, 1040339, 1053323, 1066347, 1079411, 1092515, 1105658, 1118840, 1132061, 1145321, 1158619,
    1171955, 1185330, 1198742, 1212193, 1225680, 1239205, 1252766, 1266365, 1280000, 1293672, 1307379, 1321123,
    1334903, 1348718, 1362569, 1376455, 1390376, 1404332, 1418322, 1432348, 1446408, 1460502, 1474630, 1488792,
    1502988, 1517217, 1531480, 1545776, 1560105, 1574468, 1588863, 1603291, 1617751, 1632244, 1646768, 1661326,
    1675915, 1690535, 1705188, 1719872, 1734587, 1749334, 1764112, 1778921, 1793760, 1808631, 1823532, 1838464,
    1853426, 1868418, 1883441, 1898493, 1913575, 1928687, 1943829, 1959001, 1974201, 1989431, 2004691, 2019979,
    2035296, 2050643, 2066017, 2081421, 2096853, 2112314, 2127803, 2143320, 2158866, 2174439, 2190040, 2205669,
    2221326, 2237011, 2252723, 2268462, 2284229, 2300023, 2315845, 2331693, 2347568, 2363471, 2379400, 2395355,
    2411338, 2427347, 2443382, 2459443, 2475531, 2491645, 2507786, 2523952, 2540144, 2556362, 2572606, 2588875,
    2605170, 2621491, 2637837, 2654208, 2670605, 2687026, 2703473, 2719945, 2736442, 2752964, 2769511, 2786083,
    2802679, 2819299, 2835945, 2852614, 2869309, 2886027, 2902770, 2919537, 2936328, 2953143, 2969982, 2986845,
    3003731, 3020642, 3037576, 3054534, 3071515, 3088520, 3105549, 3122600, 3139675, 3156774, 3173895, 3191040,
    3208207, 3225398, 3242611, 3259848, 3277107, 3294389, 3311694, 3329021, 3346371, 3363744, 3381139, 3398556,
    3415996, 3433457, 3450942, 3468448, 3485976, 3503527, 3521100, 3538694, 3556310, 3573949, 3591609, 3609290,
    3626994, 3644719, 3662466, 3680234, 3698023, 3715834, 3733667, 3751521, 3769396, 3787292, 3805209, 3823148,
    3841107, 3859088, 3877089, 3895112, 3913155, 3931219, 3949304, 3967410, 3985536, 4003683, 4021851, 4040039,
    4058248, 4076477, 4094726, 4112996, 4131286, 4149597, 4167927, 4186278, 4204649, 4223040, 4241451, 4259882,
    4278333, 4296804, 4315295, 4333805, 4352336, 4370886, 4389456, 4408045, 4426655, 4445283, 4463932, 4482599,
    4501287, 4519993, 4538719, 4557465, 4576229, 4595013, 4613816, 4632638, 4651480, 4670340, 4689220, 4708119,
    4727036, 4745973, 4764928, 4783903, 4802896, 4821908, 4840938, 4859988, 4879056, 4898143, 4917248, 4936372,
    4955514, 4974675, 4993855, 5013053, 5032269, 5051504, 5070757, 5090028, 5109318, 5128625, 5147951, 5167295,
    5186658, 5206038, 5225436, 5244853, 5264287, 5283739, 5303210, 5322698, 5342204, 5361727, 5381269, 5400828,
    5420405, 5440000, 5459613, 5479243, 5498890, 5518556, 5538238, 5557939, 5577656, 5597392, 5617144, 5636914,
    5656701, 5676506, 5696328, 5716167, 5736024, 5755897, 5775788, 5795696, 5815621, 5835563, 5855522, 5875498,
    5895492, 5915502, 5935529, 5955573, 5975634, 5995711, 6015806, 6035917, 6056045, 6076190, 6096352, 6116530,
    6136725, 6156936, 6177164, 6197409, 6217670, 6237948, 6258242, 6278553, 6298880, 6319224, 6339584, 6359960,
    6380353, 6400762, 6421187, 6441628, 6462086, 6482560, 6503050, 6523556, 6544079, 6564617, 6585172, 6605743,
    6626329, 6646932, 6667550, 6688185, 6708836, 6729502, 6750184, 6770882, 6791596, 6812326, 6833072, 6853833,
    6874610, 6895403, 6916211, 6937035, 6957875, 6978731, 6999602, 7020488, 7041390, 7062308, 7083241, 7104189,
    7125153, 7146133, 7167128, 7188138, 7209164, 7230205, 7251261, 7272333, 7293419, 7314521, 7335639, 7356771,
    7377919, 7399082, 7420260, 7441453, 7462661, 7483885, 7505123, 7526377, 7547645, 7568929, 7590227, 7611540,
    7632869, 7654212, 7675570, 7696943, 7718331, 7739733, 7761151, 7782583, 7804030, 7825492, 7846968, 7868460,
    7889965, 7911486, 7933021, 7954571, 7976135, 7997714, 8019308, 8040916, 8062539, 8084176, 8105827, 8127493,
    8149174, 8170869, 8192578, 8214302, 8236040, 8257793, 8279559, 8301341, 8323136, 8344946, 8366770, 8388608,
    8410460, 8432327, 8454208, 8476103, 8498012, 8519935, 8541873, 8563824, 8585790, 8607769, 8629763, 8651771,
    8673792, 8695828, 8717878, 8739941, 8762019, 8784110, 8806216, 8828335, 8850468, 8872615, 8894776, 8916950,
    8939139, 8961341, 8983557, 9005786, 9028030, 9050287, 9072557, 9094842, 9117140, 9139452, 9161777, 9184116,
    9206469, 9228835, 9251215, 9273608, 9296015, 9318435, 9340869, 9363316, 9385777, 9408251, 9430738, 9453239,
    9475754, 9498282, 9520823, 9543377, 9565945, 9588526, 9611121, 9633728, 9656349, 9678984, 9701631, 9724292,
    9746966, 9769653, 9792353, 9815067, 9837794, 9860533, 9883286, 9906052, 9928831, 9951623, 9974429, 9997247,
    10020078, 10042922, 10065780, 10088650, 10111533, 10134429, 10157339, 10180261, 10203196, 10226143,
    10249104, 10272078, 10295064, 10318064, 10341076, 10364101, 10387138, 10410189, 10433252, 10456328,
    10479417, 10502518, 10525633, 10548760, 10571899, 10595051, 10618216, 10641394, 10664584, 10687787,
    10711002, 10734230, 10757471, 10780724, 10803989, 10827268, 10850558, 10873862, 10897177, 10920505,
    10943846, 10967199, 10990565, 11013943, 11037333, 11060736, 11084151, 11107578, 11131018, 11154471,
    11177935, 11201412, 11224901, 11248403, 11271917, 11295443, 11318981, 11342531, 11366094, 11389669,
    11413256, 11436856, 11460467, 11484091, 11507727, 11531375, 11555035, 11578707, 11602392, 11626088,
    11649797, 11673517, 11697250, 11720995, 11744752, 11768520, 11792301, 11816094, 11839899, 11863716,
    11887544, 11911385, 11935237, 11959102, 11982978, 12006867, 12030767, 12054679, 12078603, 12102539,
    12126486, 12150446, 12174417, 12198400, 12222395, 12246402, 12270420, 12294450, 12318492, 12342546,
    12366611, 12390689, 12414777, 12438878, 12462990, 12487114, 12511249, 12535397, 12559555, 12583726,
    12607908, 12632101, 12656307, 12680523, 12704752, 12728992, 12753243, 12777506, 12801781, 12826067,
    12850364, 12874673, 12898994, 12923326, 12947669, 12972024, 12996391, 13020768, 13045157, 13069558,
    13093970, 13118393, 13142828, 13167274, 13191732, 13216200, 13240680, 13265172, 13289675, 13314189,
    13338714, 13363251, 13387798, 13412358, 13436928, 13461510, 13486102, 13510707, 13535322, 13559948,
    13584586, 13609235, 13633895, 13658566, 13683248, 13707942, 13732646, 13757362, 13782089, 13806826,
    13831575, 13856335, 13881107, 13905889, 13930682, 13955486, 13980301, 14005128, 14029965, 14054813,
    14079673, 14104543, 14129424, 14154316, 14179219, 14204133, 14229058, 14253994, 14278941, 14303899,
    14328867, 14353847, 14378837, 14403839, 14428851, 14453874, 14478907, 14503952, 14529007, 14554074,
    14579151, 14604238, 14629337, 14654446, 14679566, 14704697, 14729839, 14754991, 14780154, 14805328,
    14830513, 14855708, 14880914, 14906130, 14931357, 14956595, 14981844, 15007103, 15032373, 15057653,
    15082944, 15108246, 15133558, 15158881, 15184214, 15209558, 15234913, 15260278, 15285654, 15311040,
    15336436, 15361844, 15387261, 15412690, 15438128, 15463578, 15489037, 15514507, 15539988, 15565479,
    15590981, 15616493, 15642015, 15667548, 15693091, 15718644, 15744208, 15769783, 15795367, 15820963,
    15846568, 15872184, 15897810, 15923446, 15949093, 15974750, 16000418, 16026095, 16051783, 16077482,
    16103190, 16128909, 16154638, 16180377, 16206127, 16231887, 16257657, 16283437, 16309227, 16335028,
    16360839, 16386660, 16412491, 16438332, 16464184, 16490045, 16515917, 16541799, 16567691, 16593593,
    16619506, 16645428, 16671361, 16697303, 16723256, 16749219, 16775192, 16801174, 16827167, 16853170,
    16879183, 16905206, 16931239, 16957282, 16983335, 17009398, 17035472, 17061555, 17087648, 17113750,
    17139863, 17165986, 17192119, 17218262, 17244414, 17270577, 17296750, 17322932, 17349124, 17375326,
    17401538, 17427760, 17453992, 17480234, 17506485, 17532747, 17559018, 17585299, 17611590, 17637891,
    17664201, 17690521, 17716851, 17743191, 17769541, 17795900, 17822270, 17848648, 17875037, 17901436,
    17927844, 17954262, 17980689, 18007127, 18033574, 18060030, 18086497, 18112973, 18139459, 18165954,
    18192459, 18218974, 18245498, 18272033, 18298576, 18325130, 18351693, 18378265, 18404847, 18431439,
    18458041, 18484652, 18511272, 18537902, 18564542, 18591191, 18617850, 18644518, 18671196, 18697884,
    18724581, 18751287, 18778003, 18804729, 18831464, 18858208, 18884962, 18911726, 18938498, 18965281,
    18992073, 19018874, 19045685, 19072505, 19099335, 19126174, 19153022, 19179880, 19206747, 19233624,
    19260510, 19287405, 19314310, 19341224, 19368148, 19395081, 19422023, 19448975, 19475936, 19502906,
    19529886, 19556875, 19583873, 19610881, 19637897, 19664924, 19691959, 19719004, 19746058, 19773121,
    19800194, 19827276, 19854367, 19881467, 19908576, 19935695, 19962823, 19989961, 20017107, 20044263,
    20071427, 20098601, 20125785, 20152977, 20180179, 20207389, 20234609, 20261838, 20289077, 20316324,
    20343581, 20370846, 20398121, 20425405, 20452698, 20480000, 20507311, 20534632, 20561961, 20589299,
    20616647, 20644004, 20671369, 20698744, 20726128, 20753521, 20780923, 20808334, 20835754, 20863183,
    20890621, 20918068, 20945524, 20972989, 21000463, 21027946, 21055438, 21082939, 21110449, 21137968,
    21165495
  };


  /**
   * Inverse quantizes the spectrum into fixed point output.
   * <p>
   * Each coefficient is raised to the 4/3 power, shifted by the band's
   * power-of-two exponent and weighted by its quarter-power step.
   *
   * @param s     Decoder state.
   * @param c     Band layout and scalefactor data of the current frame.
   * @param input Quantized spectral values.
   * @param output Fixed point output
   * @return always 0.
   */
  public static int reconstructSpectrum(
    Decoder s, EncoderState c, final int[] input, int[] output)
  {
    // 2^0, 2^0.25, 2^0.5 and 2^0.75 in fixed point
    final int[] scaleTable_28 =
    {
      FixedMath.toFixed28(1.0), FixedMath.toFixed28(1.189207115002721),
      FixedMath.toFixed28(1.4142135623730951), FixedMath.toFixed28(1.681792830507429)
    };
    // Input is read strictly in order: group by group, then band, then each window of the group,
    // four values at a time.
    int input_off = 0;
    int dst_off = 0;

    // c.numWindowGroups is the window group count and c.windowGroupLength[k] the windows in
    // group k, both set by initBandLayout. c.numSwb is the band count and c.swbOffset holds band
    // starts.
    for (int k = 0; k < c.numWindowGroups; k++)
    {
      int m = 0;
      int n = 0;
      // swbOffset[numSwb] is one window's length, so adding it moves to the same band in the next
      // window. Example: short windows, frameLength 1024, a 3-window group. Input 0-3, 4-7 and
      // 8-11 of band 0 go to output 0-3, 128-131 and 256-259.
      int stride = c.swbOffset[c.numSwb];

      for (int l = 0; l < c.numSwb; l++)
      {
        // Widths must be multiples of 4, because the inner loop writes four values per step and
        // would otherwise run into the next band.
        int width = c.swbOffset[l + 1] - c.swbOffset[l];
        int weight_adj = 0;
        int scale_adj = 0;
        // Values outside 0 to 255 leave both adjustments at 0.
        if ((c.scaleFactors[k][l] >= 0) && (c.scaleFactors[k][l] <= 255))
        {
          // Upper six bits give the power-of-two shift, lower two bits the
          // quarter-power weight index.
          scale_adj = c.scaleFactors[k][l] >> 2;
          weight_adj = c.scaleFactors[k][l] & 3;
        }
        // Example: scale factor 102 in a long window gives a shift of 25 - 25 - 7 = -7 and weight
        // index 2. The value is divided by 128, then multiplied by 2^0.5.
        scale_adj = scale_adj - 25;
        // Object type 23 takes precedence over the window sequence. Short windows (2) end 3 higher
        // than long ones, so they are shifted 3 bits less to the right.
        if (s.objectType == 23)
          scale_adj = scale_adj - 6;
        else if (c.windowSequence == 2)
          scale_adj = scale_adj - 4;
        else
          scale_adj = scale_adj - 7;

        // Start of this band in the group's first window.
        int o = dst_off + n;

        for (int p = 0; p < c.windowGroupLength[k]; p++)
        {
          for (int q = 0; q < width; q = q + 4)   // four coefficients per step
          {
            int temp0 = lookupScaled(input[input_off + 0], powerTable);
            int temp1 = lookupScaled(input[input_off + 1], powerTable);
            int temp2 = lookupScaled(input[input_off + 2], powerTable);
            int temp3 = lookupScaled(input[input_off + 3], powerTable);

            int idx = o + q;
            // << and >> use only the low five bits of their count, so a negative count cannot be
            // passed and the sign picks the direction. >> keeps the sign of negative values.
            if (scale_adj < 0)
            {
              output[idx + 0] = temp0 >> -scale_adj;  // assign quantised /2^-adj
              output[idx + 1] = temp1 >> -scale_adj;
              output[idx + 2] = temp2 >> -scale_adj;
              output[idx + 3] = temp3 >> -scale_adj;
            }
            else
            {
              output[idx + 0] = temp0 << scale_adj;
              output[idx + 1] = temp1 << scale_adj;
              output[idx + 2] = temp2 << scale_adj;
              output[idx + 3] = temp3 << scale_adj;
            }

            // apply the quarter-power weighting
            if (weight_adj != 0) // skip if it's 1.0
            {
              output[idx + 0] = FixedMath.mulShift28(output[idx + 0], scaleTable_28[weight_adj]);
              output[idx + 1] = FixedMath.mulShift28(output[idx + 1], scaleTable_28[weight_adj]);
              output[idx + 2] = FixedMath.mulShift28(output[idx + 2], scaleTable_28[weight_adj]);
              output[idx + 3] = FixedMath.mulShift28(output[idx + 3], scaleTable_28[weight_adj]);
            }
            // m counts the coefficients written for the whole group. When widths sum to the window
            // length it ends at windows × window length.
            m = m + 4;
            input_off = input_off + 4;
          }
          o = o + stride;
        }
        n = n + width;
      }
      // Groups are stored back to back; the next group starts after every window of this one.
      dst_off = dst_off+ m;
    }
    return 0;
  }


  /**
   * Sets up the scalefactor band layout for the current window mode.
   * <p>
   * Modes 0, 1 and 3 use a single long window; mode 2 uses eight short
   * windows, grouped by the grouping bits.
   *
   * @param s Decoder state.
   * @param c Band layout to fill in.
   * @return 0 on success, 32 on an unknown mode or too many bands.
   */
  public static int initBandLayout(Decoder s, EncoderState c)
  {
    // frequencyIndex must be 0 to 11, since every count and edge table has 12 entries.
    int srIndex = s.frequencyIndex;

    switch (c.windowSequence)
    {
      case 0:
      case 1:
      case 3:
      {
        // number of windows in a group
        c.numWindows = 1;
        // One group holding one window.
        c.numWindowGroups = 1;
        c.windowGroupLength[c.numWindowGroups - 1] = 1;
        // number of sfb used in long block
        if (s.frameLength == 1024)
          c.numSwb = bandCountsLongAlt[srIndex];
        else
          c.numSwb = bandCountsLong[srIndex];

        // A c.maxSfb above the band count returns 32 before any band start is written.
        if (c.maxSfb > c.numSwb)
          return 32;

        for (int i = 0; i < c.numSwb; i++)
        {
          // For a single window the group positions in sectSfbOffset[0] equal the band starts.
          c.sectSfbOffset[0][i] = longBandTables[srIndex][i]; // table start positions
          c.swbOffset[i] = longBandTables[srIndex][i];
        }

        // The end entry comes from frameLength, not from the table. Example: rate index 0 with
        // frameLength 1024 reads 41 starts, the last at 960, and closes with 1024.
        c.sectSfbOffset[0][c.numSwb] = s.frameLength;
        c.swbOffset[c.numSwb] = s.frameLength;
        c.swbOffsetMax = s.frameLength;

        return 0;
      }
      case 2: // short window
      {
        // Eight short windows; the grouping bits below split them into c.numWindowGroups groups.
        c.numWindows = 8;
        // Starts with one group holding the first window.
        c.numWindowGroups = 1;
        c.windowGroupLength[c.numWindowGroups - 1] = 1;
        c.numSwb = bandCountsShort[srIndex];

        if (c.maxSfb > c.numSwb)
          return 32;

        // set sfb width
        for (int i = 0; i < c.numSwb; i++)
          c.swbOffset[i] = shortBandTables[srIndex][i];

        // A short window holds frameLength / 8 coefficients, 128 for frameLength 1024.
        c.swbOffset[c.numSwb] = s.frameLength / 8;
        c.swbOffsetMax = s.frameLength / 8;

        // group the windows by the grouping bits
        for (int i = 0; i < c.numWindows - 1; i++)
        {
          // if it's zero: next window starts a new group
          if (((c.scaleFactorGrouping & 1 << 7 - 1 - i) == 0))
          {
            // The mask 1 << 7 - 1 - i is 1 << (6 - i), since - binds tighter than <<. So bits 6
            // down to 0 of scaleFactorGrouping are read and higher bits are ignored. A zero bit
            // starts a new group of one window.
            c.numWindowGroups++;
            c.windowGroupLength[c.numWindowGroups - 1] = 1;
          }
          else
          {
            // Example: scaleFactorGrouping 107 (bits 1101011) gives groups of 3, 2 and 3 windows.
            c.windowGroupLength[c.numWindowGroups - 1]++;
          }
        }

        // band start positions within each window group
        for (int i = 0; i < c.numWindowGroups; i++)
        {
          // Positions are within the group's interleaved run, where each band holds its width once
          // per window.
          int startPos = 0;
          int q = 0;

          for (int j = 0; j < c.numSwb; j++)
          {
            int width;
            // The last band ends at the window length, not at the table's last entry.
            if (j + 1 == c.numSwb)
              width = s.frameLength / 8 - shortBandTables[srIndex][j];
            else
              width = shortBandTables[srIndex][j + 1] - shortBandTables[srIndex][j];
            // Example: a band of width 4 in a 3-window group spans 12 positions.
            width = width * c.windowGroupLength[i];
            c.sectSfbOffset[i][q++] = startPos;
            startPos += width;
          }
          // The end entry is windows × window length, e.g. 3 × 128 = 384.
          c.sectSfbOffset[i][q] = startPos; // add extra pos on end limit
        }
        return 0;
      }
      default:
      {
        // Any other mode returns 32 without writing to c.
        return 32;
      }
    }
  }


  /**
   * Returns the signed value raised to the 4/3 power from the table.
   * <p>
   * Magnitudes below 1026 are read directly; magnitudes up to 8191 are
   * linearly interpolated between table entries in eighths and scaled by 16.
   * Larger magnitudes give 0.
   *
   * @param in    Quantized value.
   * @param table Power table.
   * @return The scaled value, with the sign of the input.
   */
  private static int lookupScaled(int in, int[] table)
  {
    int sign_bit = 1;

    if (in < 0)
    {
      in = (short) -in;
      sign_bit = -1;
    }

    if (in < 1026)
      return sign_bit * table[in];

    else if (in < 8192)
    {
      final int[] mantissa =
      {
        FixedMath.toFixed14(0.000), FixedMath.toFixed14(0.125),
        FixedMath.toFixed14(0.250), FixedMath.toFixed14(0.375),
        FixedMath.toFixed14(0.500), FixedMath.toFixed14(0.625),
        FixedMath.toFixed14(0.750), FixedMath.toFixed14(0.875),
        FixedMath.toFixed14(0.000)
      };
      // Example: in = 1030 gives lookupIdx 128 and fraction 6/8, so the result is 16 × (table[128]
      // + 0.75 × (table[129] - table[128])). The factor 16 is 8^(4/3), since (8j)^(4/3) = 16
      // j^(4/3). lookupIdx is at most 1023, so lookupIdx + 1 stays inside the table.
      int lookupIdx = in >> 3;
      int interval = table[lookupIdx];
      int slope = (table[lookupIdx + 1] - interval);
      // The product is formed in long. Adding 1 << 13 rounds to nearest before the 14 fraction
      // bits are dropped.
      slope = (int) (((long) mantissa[in & 7] * (long) slope + (1 << 13)) >> 14);
      // The value stays below 16 × table[1024], about 338 million, so it fits in int.
      return sign_bit * (16 * (interval + slope));
    }
    else
      assert false : 17;

    // Reached for magnitudes of 8192 or more. Returns 0 when assertions are disabled; otherwise
    // the assert above throws AssertionError.
    return 0;
  }


  /**
   * Allocates the time output and overlap buffers of a channel slot.
   * <p>
   * The time output buffer is doubled when spectral band replication is in use.
   *
   * @param a       Decoder state
   * @param channel Buffer slot index
   * @param kind    Element kind; 2 also allocates the following slot
   * @return always 0.
   */
  public static int allocateBuffers(Decoder a, int channel, byte kind)
  {
    if ((a.timeOutput[channel]) != null)
      a.timeOutput[channel] = null;

    int num = 1;
    // The flag is kept per a.slot, not per channel, and records whether the buffer was doubled.
    a.doubledOutput[a.slot] = false;

    // Spectral band replication doubles the time output, e.g. 2048 ints for frameLength 1024.
    if (a.sbrPresent || a.forceUpsampling)
    {
      num = 2; // double the buffer
      a.doubledOutput[a.slot] = true;
    }

    // Any previous buffer in this slot is replaced, so its contents are lost.
    a.timeOutput[channel] = new int[num * a.frameLength];

    // Kind 2 also fills slot channel + 1, which must exist in timeOutput. The overlap is still
    // allocated only for channel.
    if (kind == 2)
    {
      if ((a.timeOutput[channel + 1]) != null)
        a.timeOutput[channel + 1] = null;
      a.timeOutput[channel + 1] = new int[num * a.frameLength];
    }

    if (a.overlap[channel]!= null)
      a.overlap[channel] = null;

    // The overlap is never doubled: always frameLength ints.
    a.overlap[channel] = new int[a.frameLength];

    return 0;
  }
}
