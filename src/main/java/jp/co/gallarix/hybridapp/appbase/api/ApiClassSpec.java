/*
 * Pairs an API name with the ApiExecutor subclass that ApiCreator builds by reflection through its
 * Context constructor; instances are made only through Builder.
 */
package jp.co.gallarix.hybridapp.appbase.api;

/**
 * An API a page can create by name: the ApiExecutor class made for it.
 */
public final class ApiClassSpec {

    /**
     * Must declare a public constructor taking a Context, or creation yields no executor.
     */
    public final Class<? extends ApiExecutor> executorClass;
    public final String name;

    private ApiClassSpec(Builder builder) {
        this.executorClass = builder.executorClass;
        this.name = builder.name;
    }

    public static final class Builder {
        private final Class<? extends ApiExecutor> executorClass;
        private final String name;

        public Builder(Class<? extends ApiExecutor> executorClass, String name) {
            this.executorClass = executorClass;
            this.name = name;
        }

        public ApiClassSpec build() {
            return new ApiClassSpec(this);
        }
    }
}
