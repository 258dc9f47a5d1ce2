package nothing.tech.aspectj;

public final class R{
	private R(){}

    public static final class id {
        public static final int single_click_aspect_interval_tag= 0x7f0a0350;

        private id() {}
    }
}
