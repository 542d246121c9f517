/*
 * Holds an image name and location for a firmware version, built with the self-typed builder on
 * BaseDto.Builder: builder() returns a ConcreteBuilder, chained setters return self(), and build()
 * passes the builder to the private constructor, which lets BaseDto read its own fields first.
 */
package com.mivaza.api.client.model.repository;

import com.mivaza.api.client.model.BaseDto;

public class FirmwareVersionDto extends BaseDto {

    private String imageLocation;

    private String imageName;

    private FirmwareVersionDto(Builder<?> builder) {
        super(builder);
        this.imageLocation = builder.imageLocation;
        this.imageName = builder.imageName;
    }

    public static Builder<?> builder() {
        return new ConcreteBuilder();
    }

    public String getImageLocation() {
        return imageLocation;
    }

    public String getImageName() {
        return imageName;
    }

    public static abstract class Builder<T extends Builder<T>> extends BaseDto.Builder<T> {

        private String imageLocation;

        private String imageName;

        public T imageLocation(String imageLocation) {
            this.imageLocation = imageLocation;
            return self();
        }

        public T imageName(String imageName) {
            this.imageName = imageName;
            return self();
        }

        /**
         * A new object per call; both strings are null if not set.
         */
        public FirmwareVersionDto build() {
            return new FirmwareVersionDto(this);
        }
    }

    private static class ConcreteBuilder extends Builder<ConcreteBuilder> {
        @Override
        protected ConcreteBuilder self() {
            return this;
        }
    }
}
