# Spark 3.5 runs on Java 17; the driver binds to localhost
JAVA_HOME=$(ls -d /usr/lib/jvm/java-17-openjdk-* | head -n 1)
export JAVA_HOME SPARK_SCALA_VERSION=2.12 SPARK_LOCAL_IP=127.0.0.1
# S3Proxy, the S3 on localhost here, takes no aws-chunked uploads with trailing checksums, which the AWS SDK in
# iceberg-aws-bundle sends by default: checksums only where an operation requires them
export AWS_REQUEST_CHECKSUM_CALCULATION=when_required
